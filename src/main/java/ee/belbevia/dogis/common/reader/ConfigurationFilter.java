package ee.belbevia.dogis.common.reader;

import ee.belbevia.dogis.exception.ManagedException;
import ee.belbevia.dogis.model.UnfilteredBookmark;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Базовая приоритезация локализации информации исходя из полученных данных созданных ранее.
 *
 */
public interface ConfigurationFilter {
  
  /**
   * Приоритезация и локализация информации
   * на основе ранее полученной информации о 
   * Ограничениях пользователя
   * Предпочтительном языке
   * Фиксации слоев
   * 
   * @param appName строка - наименование приложения
   * @param app частично обработанный json объект
   * @param session сессия пользователя
   * @return Map приоритезация и локализация информации
   * @throws ManagedException ошибка запроса с текстом: неудачная попытка обработки данных для приложения
   */
  Map<String, Object> filterConfiguration(String appName, InputStream app, HttpSession session)
      throws ManagedException;

  /**
   * Приоритезация и локализация информации закладок
   * на основе ограничения данных пользователя
   * 
   * @param bookmark json хранимых закладок на карте
   * @param session сессия пользователя
   * @return фильтрованный ответ для клиента
   */
  Map<String, Object> filterBookmark(String bookmark, HttpSession session);

  /**
   * Приоритезация и локализация информации для группы пользователей
   * 
   * @param bookmark json хранимых закладок на карте
   */
  Map<String, Object> filterBookmark(String bookmark) throws ManagedException;
  
  /** 
   * Метод позволяет приоритезировать информацию для группы пользователей.
   * 
   * @param group название групппы пользователей
   * @param session сессия пользователя 
   * @throws ManagedException ошибка запроса с текстом: неудачная попытка обработки данных группы
   */
  UnfilteredBookmark unfilterBookmark(String group, HttpSession session)
      throws ManagedException;

}
