package EvviRel;

import java.util.Date;
import java.util.ResourceBundle;

public class DiagnosticInfoEntry {

    private String diagnostischerText = "";
    private int diagnostischeID = 0;
    private Date diagnostischerTimestamp = new Date();

    public int getDiagnosticID(){
        return diagnostischeID;
    }
    public Date getDiagnosticTimestamp(){
        return diagnostischerTimestamp;
    }
    public String getDiagnosticText(){
        return diagnostischerText;
    }

    /**
     * Loaded for every instance, before the constructor body runs.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("EvviRel.resources.DiagnosticInfoEntry");
    DiagnosticInfoEntry(int DiagnosticID, Date DiagnosticTimestamp){
        this.diagnostischeID = DiagnosticID;
        this.diagnostischerTimestamp = DiagnosticTimestamp;
        try{
            // The key is the ID in uppercase hex, e.g. ID 4410 looks up "Text_0x113A".
            diagnostischerText = resourceBundle.getString("Text_0x" + Integer.toHexString(this.diagnostischeID).toUpperCase());
        }
        catch(Exception e){
            // Any lookup failure falls back to Text_DUMMY. If that key is also absent, the
            // constructor throws.
            diagnostischerText = resourceBundle.getString("Text_DUMMY");
        }
    }

}
