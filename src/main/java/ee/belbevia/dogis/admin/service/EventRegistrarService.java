package ee.belbevia.dogis.admin.service;

import java.util.List;

/**
 * Hooks for recording deploy, save and upload events; every default does nothing, so an
 * implementation overrides only the events it needs.
 */
public interface EventRegistrarService {

	/**
	 * register a deploy event
	 * @param appid
	 * @param result from deploy
	 */
	default void registerDeploy(String appid, List<Object> result) {
		//public interface
	}
	
	/**
	 * register an application save event
	 * @param appid
	 */
	default void registerSaveApplication(String appid) {
		//public interface
	}
	
	/**
	 * register an application upload event
	 * @param appid
	 */
	default void registerUploadApplication(String appid) {
		//public interface
	}
	
	/**
	 * register a layer save event
	 * @param layerid
	 */
	default void registerSaveLayer(String layerid) {
		//public interface
	}
	
	/**
	 * register a layer upload event
	 * @param layerid
	 */
	default void registerUploadLayer(String layerid) {
		//public interface
	}

}
