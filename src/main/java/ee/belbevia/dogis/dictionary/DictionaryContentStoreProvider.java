package ee.belbevia.dogis.dictionary;

/**
 * DictionaryContentStoreProvider represents dictionary API
 * 
 * Dictionaries are residing in external contentstore service and get cached on metadata timestamp change
 * 
 *
 */
public class DictionaryContentStoreProvider extends DictionaryProviderCommon {
	
	/**
	 * Behaviour comes entirely from the common provider; this class only binds it to the given
	 * reader.
	 */
	public DictionaryContentStoreProvider(DictionaryReader reader) {
		super(reader);
	}

}
