/*
 * Splits a MathML string into tokens and a tag into its name and attributes. nextToken consumes
 * input from the front. getProps fills tag, names, props and nprops, which hold until the next
 * getProps call.
 */
package jex;

class MMLTokenParser {
	String input;
	public String tag;
	int pos = 0;
	public String[] names = new String[100];
	public String[] props = new String[100];
	public int nprops = 0;

	public MMLTokenParser(String input) {
		this.input = input;
	}

	/**
	 * Takes the first letter of each space-separated word, so "left center right" gives "lcr".
	 * Blank input gives an empty string.
	 */
	public String getAlign(String align) {
		align = align.trim();
		int k = 0;
		String ali = "";
		if (align.length() == 0) return ali;
		do {
			k = align.indexOf(' ');
			String ca = align.substring(0, 1);
			ali += ca;
			if (k > 0) {
				align = align.substring(k).trim();
			} else {
				align = "";
			}
		} while (align.length() > 0);
		return ali;
	}

	/**
	 * Strips math: prefixes, takes the text before the first space as tag, and reads name="value"
	 * pairs. For mtable columnalign="left", tag is mtable, names[0] is columnalign and props[0] is
	 * left. The arrays hold 100 pairs.
	 */
	public void getProps(String tok) {
		tok = tok.replaceAll("math:", "");
		int k = tok.indexOf(' ');
		nprops = 0;
		if (k < 0) {
			tag = tok.trim();
			return;
		}
		tag = tok.substring(0, k);
		while (k > 0) {
			tok = tok.substring(k + 1);
			k = tok.indexOf('=');
			if (k > 0) {
				String name = tok.substring(0, k).trim();
				names[nprops] = name;
				k = tok.indexOf('\"');
				if (k > 0) {
					tok = tok.substring(k + 1);
					k = tok.indexOf('\"');
					if (k >= 0) {
						String prop = tok.substring(0, k).trim();
						props[nprops] = prop;
						tok = tok.substring(k);
						k = tok.indexOf(' ');
					}
				}
				nprops++;
			}
		}
	}

	/**
	 * Characters with no type in Jexmml become one-character tokens. Type 1 characters start a
	 * token that runs to the first > after <, otherwise to the first ;, and other types are
	 * skipped. At the end of input it returns an empty string and clears the input.
	 */
	public String nextToken() {
		boolean found = false;
		String ch = "", token = "";
		int k = 0;
		while (!found) {
			if (pos == input.length()) {
				input = "";
				pos = 0;
				return "";
			} else {
				ch = input.substring(pos, pos + 1);
				Integer tk = Jexmml.getType(ch);
				if (tk == null) {
					found = true;
					pos++;
					token = ch;
				} else {
					if (tk.intValue() == 1) {
						String endc = ";";
						if(ch.equals("<")) endc = ">";
						k = input.indexOf(endc);
						if (k > 0) {
							String cd = input.substring(pos+1,k);
							token = ch + cd.trim();
							pos = k + 1;
							found = true;
						} else {
							pos++;
						}
					} else {
						pos++;
					}
				}
			}
		}
		// Consumed text is dropped, so pos restarts at 0.
		input = input.substring(pos);
		pos = 0;
		return token;
	}
}
