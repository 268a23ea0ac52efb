package ee.belbevia.dogis.admin.service;

//CHECKSTYLE.OFF: RedundantModifier
public interface AuthorizeService {
    
    /**
     * On deply to grants authorise to do
     */
    default void authorizeDeploy() {
        // public interface
    }
    
    /**
     * On dictionary changes to grants authorise to do
     */
    default void athorizerDictionary() {
        // public interface
    }
}
//CHECKSTYLE.ON: RedundantModifier
