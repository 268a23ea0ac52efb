package ee.belbevia.dogis.common.reader;

import com.google.common.cache.Cache;

import ee.belbevia.dogis.exception.HttpStatusException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.core.io.Resource;

/**
 * Базовые действия с конфигурационными файлами.
 *
 */
public interface ConfigurationManager {

  /**
   * Кеш конфигурационнных файлов.
   *
   * @return конфигурационнных файлов
   */
  Cache<String, Map<String, Object>> getConfigurationCache();

  /**
   * Маркер существования хранилища конфигурационных файлов.
   *
   *
   * @return боллевую истинность
   */
  boolean isDeployable();

  /**
   * Пользовательский конфигурационный файл.
   *
   * @param application наименование приложения
   * @param session сессия пользователя
   * @return конфигурационный файл
   * @throws HttpStatusException ошибка запроса с текстом: неудачная попытка обработки данных для приложения
   */
  Map<String, Object> getApplicationConfiguration(String application, HttpSession session)
      throws HttpStatusException;

  /**
   * Исходное содержимое слоя.
   *
   * @param layer идентификатор слоя
   * @param session сессия пользователя
   * @return данные слоя
   * @throws HttpStatusException ошибка запроса с текстом: неудачная попытка обработки данных слоев
   */
  Map<String, Object> getFatLayer(String layer, HttpSession session) throws HttpStatusException;

  /**
   * Получить локализованную ссылку на руководство пользователя.
   *
   * @param application приложения
   * @param lang предпочтительный язык
   * @return ссылка на руководство пользователя
   * @throws HttpStatusException ошибка запроса с текстом: неудачная попытка обработки данных руководства
   */
  Resource getApplicationManual(String application, String lang) throws HttpStatusException;

  /**
   * Получить ссылку на руководство пользователя.
   *
   * @param application приложения
   * @param lang предпочтительный язык
   * @return ссылка на руководство пользователя
   * @throws HttpStatusException ошибка запроса с текстом: неудачная попытка обработки данных руководства
   */
  Resource getApplicationManual(String application, String lang, String ctx) throws HttpStatusException;

  /**
   * Получить словарь языков специфичный для приложения.
   *
   * @param application наименование приложения
   * @param lang идентификатор языка
   * @return Properties словарь языков приложения
   */
  Properties getAppDictionary(String application, String lang) throws IOException;

  /**
   * Наименования приложений в проекте.
   *
   * @return список идентификаторов приложений
   */
  List<String> getApplicationsList();

  /**
   * Наименования приложений пользователя.
   *
   * @return список идентификаторов приложений генерированный для представления
   */
  List<String> getApplicationsSelectableList();

  /**
   * Логические конкатенированные пути к исходным данным слоев.
   *
   * @return список
   */
  Map<String, Map<String, String>> getFatLayerList();

  /**
   * Разворачивание архива приложения.
   *
   * @param appName наименование приложения
   * @param confPath путь к данным приложения
   */
  void deployApplication(String appName, Path confPath) throws IOException;

  /**
   * Развернуть архив слоев внутри папки.
   *
   * @param confPath путь к данным слоев
   */
  void deployLayers(Path confPath) throws IOException;

  /**
   * Структура папок.
   *
   * @return параметры инициализации дерева папок
   */
  Path getStorePath();

  /**
   * Добавление слоев в папку.
   *
   * @param list наименования слоев
   * @param confPath путь к данным слоев
   */
  void addLayers(Set<String> list, Path confPath) throws IOException;

  /**
   * Добавить приложение.
   *
   * @param appName наименование приложения
   * @param confPath путь к данным приложения
   */
  void addApplication(String appName, Path confPath) throws IOException;

  /**
   * Сохранить слой.
   *
   * @param layerName название файла со слоем
   * @param document данные слоя
   */
  void saveLayer(String layerName, String document) throws IOException;

  /**
   * Сохранить конфигурационный файл загруженного приложения.
   *
   * @param appName наименование приложения
   * @param document данные приложения
   */
  void saveApplication(String appName, String document) throws IOException;

  /**
   * Получить информацию о времени последней модификации конфигурационного файла.
   *
   * @param appName наименование приложения
   * @return время последней модификации
   */
  LocalDateTime getApplicationTimestamp(String appName);

  /**
   * Получить информацию о времени последней модификации конфигурационного файла.
   *
   * @param fatLayer название слоя, для которого нужно найти время модификации конфигурационного файла
   * @return время последней модификации файла слоя
   */
  LocalDateTime getLayerTimestamp(String fatLayer);
}
