/*
 * Colors processing instructions with the PROC_INSTR color and groups runs of whitespace. Other
 * characters get the default token.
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

public class XMLScanner extends RuleBasedScanner {

	public XMLScanner(ColorManager manager) {

		IToken procInstr = new Token(new TextAttribute(manager
				.getColor(Activator.PROC_INSTR)));

		IRule[] rules = new IRule[2];
		// The rule is single-line, so a "<?...?>" spanning lines is not colored here.
		rules[0] = new SingleLineRule("<?", "?>", procInstr);

		rules[1] = new WhitespaceRule(new XMLWhitespaceDetector());

		setRules(rules);
	}
}
