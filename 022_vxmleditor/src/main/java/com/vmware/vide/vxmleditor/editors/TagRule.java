package com.vmware.vide.vxmleditor.editors;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;

/**
 * A tag from '&lt;' to '&gt;'. Openers of processing instructions, comments and declarations
 * ("&lt;?", "&lt;!") are left to their own rules.
 */
public class TagRule extends MultiLineRule {

	public TagRule(IToken token) {
		super("<", ">", token);
	}

	@Override
	protected boolean sequenceDetected(ICharacterScanner scanner, char[] sequence,
			boolean eofAllowed) {
		if (sequence[0] == '<') {
			int c = scanner.read();
			scanner.unread();
			if (c == '?' || c == '!') {
				return false;
			}
		}
		return super.sequenceDetected(scanner, sequence, eofAllowed);
	}
}
