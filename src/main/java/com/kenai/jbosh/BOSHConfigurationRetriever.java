package com.kenai.jbosh;

import com.selnono.adt.mta.bosh.BOSHConfigurationEx;

/**
 * Holds the global class that contains the BOSH configuration parameters. 
 */
public class BOSHConfigurationRetriever {

    // Holds the global class that contains the BOSH configuration.
    private BOSHConfigurationEx configuration;
    
    // Getters and setters
    public BOSHConfigurationEx getConfiguration() {
        // This is null until setConfiguration is called.
        return configuration;
    }
    
    public void setConfiguration(BOSHConfigurationEx configuration) {
        this.configuration = configuration;
    }
    
    /**
     * The singleton instance
     */
    private static BOSHConfigurationRetriever INSTANCE;
    
    /**
     * 
     * @return The singleton of {@link BOSHConfigurationRetriever}
     */
    public synchronized static BOSHConfigurationRetriever getInstance() {
        // The instance is created lazily under the class lock, so concurrent first callers get one
        // instance.
        if (null == INSTANCE) {
            INSTANCE = new BOSHConfigurationRetriever();
        }
        
        return INSTANCE; 
    }
    
    /**
     * Replaces the singleton instance.
     */
    @Deprecated
    public static void setInstance(BOSHConfigurationRetriever instance){
    	INSTANCE = instance;
    }
    
    /**
     * Clears the singleton instance.
     */
    @Deprecated
    public static void resetInstence(){
    	// The next getInstance() then creates a fresh instance whose configuration is null.
    	INSTANCE = null;
    }
}
