package com.vmware.vide.vxmleditor.editors;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Character data up to the next '&lt;'. A run of white space alone is no text: it stays in the
 * default partition.
 */
public class XMLTextRule implements IPredicateRule {

	private final IToken token;

	public XMLTextRule(IToken token) {
		this.token = token;
	}

	public IToken getSuccessToken() {
		return token;
	}

	public IToken evaluate(ICharacterScanner scanner, boolean resume) {
		return evaluate(scanner);
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int read = 0;
		boolean text = false;
		int c;
		while ((c = scanner.read()) != ICharacterScanner.EOF && c != '<') {
			read++;
			if (!Character.isWhitespace(c)) {
				text = true;
			}
		}
		// the '<' or EOF belongs to what follows
		scanner.unread();
		if (text) {
			return token;
		}
		for (int i = 0; i < read; i++) {
			scanner.unread();
		}
		return Token.UNDEFINED;
	}
}
