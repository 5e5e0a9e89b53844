/*
 * Scans text inside tags and colors quoted attribute values, in double or single quotes, with the
 * STRING color. Whitespace is grouped, and the rest takes the default token.
 */
package com.vmware.vide.vxmleditor.editors;

import com.vmware.vide.vxmleditor.Activator;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class XMLTagScanner extends RuleBasedScanner {

	public XMLTagScanner(ColorManager manager) {


		IToken string = new Token(new TextAttribute(manager.getColor(Activator.STRING)));

		IRule[] rules = new IRule[3];

		// With backslash as the escape character, "a\"b" stays one string token.
		rules[0] = new SingleLineRule("\"", "\"", string, '\\');
		rules[1] = new SingleLineRule("'", "'", string, '\\');
		rules[2] = new WhitespaceRule(new XMLWhitespaceDetector());

		setRules(rules);
	}
}
