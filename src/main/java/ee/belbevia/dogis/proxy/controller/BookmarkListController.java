/*
 * Empty marker type; another bean of it takes the place of BookmarkListControllerDefault.
 */
package ee.belbevia.dogis.proxy.controller;

public interface BookmarkListController {
}
