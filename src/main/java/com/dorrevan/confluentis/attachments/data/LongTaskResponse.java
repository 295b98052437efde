/*
 * JAXB root element that carries one public flag, accepted, marshalled as a child XML element.
 */
package com.dorrevan.confluentis.attachments.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LongTaskResponse {
    @XmlElement
    public boolean accepted;
}
