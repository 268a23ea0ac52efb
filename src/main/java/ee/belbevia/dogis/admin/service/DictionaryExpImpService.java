/*
 * Contract for paging, exporting and importing dictionary rows. Filters come from
 * DictionaryRequestModel, and imports arrive either as grouped translations or as flat
 * DictionaryEntry records.
 */
package ee.belbevia.dogis.admin.service;

import ee.belbevia.dogis.admin.model.DictionaryModel;
import ee.belbevia.dogis.admin.model.DictionaryRequestModel;
import ee.belbevia.dogis.admin.model.DictionaryTableModel;
import ee.belbevia.dogis.dictionary.DictionaryEntry;

import java.util.List;

public interface DictionaryExpImpService {

    DictionaryTableModel getTabelPage(DictionaryRequestModel filters);

    List<DictionaryModel> exportDictionary(DictionaryRequestModel filters);

    void importDictionary(List<DictionaryModel> model);

    void importDictionaryBook(List<DictionaryEntry> model);

}
