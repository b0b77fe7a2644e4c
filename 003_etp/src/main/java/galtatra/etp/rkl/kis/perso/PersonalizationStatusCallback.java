/*
 * Receives personalization progress through changeStatus, with Status listing stages from
 * application init through loading, personalizing, quality control and PIN printing to success,
 * error or exit.
 */
package galtatra.etp.rkl.kis.perso;

public abstract class PersonalizationStatusCallback
{
    public static enum Status
    {
        APP_INIT, APP_INIT_ERROR, 
        NOTHING_HAPPENS, 
        APPLET_LOADING, APPLET_INSTALLING, APPLET_PERSONALIZING, APPLET_DELETING,   
        QUALITY_CONTROL, PIN_PRINTING, KEY_CHANGING,  
        PERSO_SUCCESS, PERSO_ERROR, EXIT
    };

    public abstract void changeStatus (Status status);
}
