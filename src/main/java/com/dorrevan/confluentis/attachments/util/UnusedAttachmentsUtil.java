package com.dorrevan.confluentis.attachments.util;

import java.util.HashSet;
import java.util.Set;

public class UnusedAttachmentsUtil
{
    /**
     * Get a set of labels from the comma separated set of labels specified by the setting
     *
     * @param ignoredLabelsSetting label setting
     *
     * @return set of labels or null if no labels are specified
     */
    public static Set<String> getLabels(String ignoredLabelsSetting)
    {
        Set<String> ignoredLabels = null;

        // Null or whitespace-only input returns null, not an empty set.
        if (ignoredLabelsSetting != null && ignoredLabelsSetting.trim().length() > 0)
        {
            ignoredLabels = new HashSet<String>();

            String[] labels = ignoredLabelsSetting.split(",");

            for (String label : labels)
            {
                label = label.trim();

                // Blank pieces are skipped, so a setting of only commas, such as " , ,", returns
                // an empty set rather than null.
                if (label.length() > 0)
                {
                    ignoredLabels.add(label);
                }
            }
        }

        return ignoredLabels;
    }
}
