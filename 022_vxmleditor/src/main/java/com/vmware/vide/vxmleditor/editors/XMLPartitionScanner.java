/*
 * Splits an XML document into processing-instruction, comment, DOCTYPE, tag and text partitions.
 * Each partition has one predicate rule whose token carries the matching name constant, so the
 * viewer configuration can look up each region by these names.
 */
package com.vmware.vide.vxmleditor.editors;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

public class XMLPartitionScanner extends RuleBasedPartitionScanner {
	public final static String XML_COMMENT = "__xml_comment";
	public final static String XML_TAG = "__xml_tag";
	public final static String XML_TEXT = "__xml_text";
	public final static String XML_PI = "__xml_pi";
	public final static String XML_DOCTYPE = "__xml_doctype";

	public XMLPartitionScanner() {

		IToken xmlComment = new Token(XML_COMMENT);
		IToken tag = new Token(XML_TAG);
		IToken xmlPI = new Token(XML_PI);
		IToken xmltext = new Token(XML_TEXT);
		IToken xmldocType = new Token(XML_DOCTYPE);

		// The scanner tries the rules in array order and the first match wins. So the "<?", "<!--"
		// and "<!DOCTYPE" openings are claimed before TagRule sees the "<".
		IPredicateRule[] rules = new IPredicateRule[5];

		rules[0] = new MultiLineRule("<?", "?>",
				xmlPI);

		rules[1] = new MultiLineRule("<!--",
				"-->", xmlComment);

		// The first ">" ends the partition, so an internal subset containing ">" is cut short.
		rules[2] = new MultiLineRule("<!DOCTYPE", ">",
				xmldocType);

		rules[3] = new TagRule(tag);

		rules[4] = new XMLTextRule(xmltext);

		setPredicateRules(rules);

	}

}
