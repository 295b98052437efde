// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Terms, and prefix* terms, matched case-insensitively against the words of the named fields
 * (filename, title, comment); any term may match (the OR operator, the only one the plug-in uses).
 */
public class MultiTextFieldQuery implements SearchQuery {
	private final List<String> terms = new ArrayList<String>();
	private final Set<String> fields;

	/**
	 * The operator argument is ignored and any single term match is enough, with literal OR tokens
	 * dropped, whereas Confluence combines terms with the given operator.
	 */
	public MultiTextFieldQuery(String query, Set<String> fields, BooleanOperator operator) {
		for (String term : query.trim().split("\\s+")) {
			if (term.length() > 0 && !term.equals("OR")) {
				terms.add(term.toLowerCase(Locale.ROOT));
			}
		}
		this.fields = fields;
	}

	@Override
	public boolean matches(ContentEntityObject entity) {
		List<String> words = new ArrayList<String>();
		if (fields.contains("filename") && entity instanceof Attachment) {
			words.addAll(words(((Attachment) entity).getFileName()));
		}
		if (fields.contains("title")) {
			words.addAll(words(entity.getTitle()));
		}
		if (fields.contains("comment") && entity instanceof Attachment) {
			words.addAll(words(((Attachment) entity).getVersionComment()));
		}
		return terms.stream().anyMatch(term -> matches(term, words));
	}

	private static boolean matches(String term, List<String> words) {
		boolean prefix = term.endsWith("*");
		List<String> termWords = words(prefix ? term.substring(0, term.length() - 1) : term);
		for (int i = 0; i < termWords.size(); i++) {
			String termWord = termWords.get(i);
			boolean last = i == termWords.size() - 1;
			if (words.stream().noneMatch(word -> prefix && last ? word.startsWith(termWord) : word.equals(termWord))) {
				return false;
			}
		}
		return !termWords.isEmpty();
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		if (text != null) {
			for (String word : Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))) {
				if (word.length() > 0) {
					words.add(word);
				}
			}
		}
		return words;
	}
}
