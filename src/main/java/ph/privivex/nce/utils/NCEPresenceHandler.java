/*
 * A SAX handler shared as one instance. startElement clears the text buffer and, on a presence
 * element, takes the number from its entity attribute. characters gathers text, and endElement
 * writes one value per basic element. The number stays set until its presence element closes, so
 * every basic inside it goes to that number and the last one wins. The parse state lives in
 * instance fields with no locking, so the shared handler serves one parse at a time.
 */
package ph.privivex.nce.utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import ph.privivex.nce.Utils;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * Reads presence documents (PIDF: &lt;presence entity="sip:number@domain"&gt; with a tuple whose
 * &lt;basic&gt; status is "open" or "closed") and records each number's presence, 1 online and
 * 0 offline, in ContactManager.presenceByNumber under the normalised number.
 */
public class NCEPresenceHandler extends DefaultHandler {

	private static NCEPresenceHandler instance;

	private final StringBuilder text = new StringBuilder();
	private String currentNumber;

	public static synchronized void init() {
		if (instance == null) {
			instance = new NCEPresenceHandler();
		}
	}

	public static synchronized NCEPresenceHandler getInstance() {
		init();
		return instance;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		// A parser that is not namespace-aware may give an empty localName, so the qualified name
		// is used then.
		String name = localName != null && localName.length() > 0 ? localName : qName;
		if ("presence".equals(name)) {
			String entity = attributes.getValue("entity");
			currentNumber = entity == null ? null : StringUtils.normalizeNumber(Utils.normalizeIdentity(entity));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName != null && localName.length() > 0 ? localName : qName;
		if ("basic".equals(name) && currentNumber != null && currentNumber.length() > 0) {
			// Any text other than "open" (case and surrounding blanks ignored), including empty
			// text, is stored as 0.
			int presence = "open".equalsIgnoreCase(text.toString().trim()) ? 1 : 0;
			ContactManager.getInstance().presenceByNumber.put(currentNumber, presence);
		} else if ("presence".equals(name)) {
			// Clearing the number makes a basic element outside any presence element write
			// nothing.
			currentNumber = null;
		}
	}
}
