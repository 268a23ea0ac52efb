package ee.belbevia.dogis.admin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON wrapper holding one translated text.
 */
public class Translated {
	@JsonProperty
	protected String text;

	/**
	 * @return a new instance holding the text
	 */
	public static Translated of(String text) {
		var trans = new Translated();
		trans.text= text;
		return trans;
	}
	
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
}
