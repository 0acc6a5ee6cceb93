package EvviRel;

import java.util.ArrayList;

public class DiagnosticInfoResult extends OperationResult {


    private ArrayList<DiagnosticInfoEntry> diagnosticInfoEntries = new ArrayList<DiagnosticInfoEntry>();
    public ArrayList<DiagnosticInfoEntry> getDiagnosticInfoEntrys(){
        return this.diagnosticInfoEntries;
    }
    /**
     * Stores the given list itself, not a copy, and the getter hands it out live.
     */
    final void setDiagnosticInfoEntries(ArrayList<DiagnosticInfoEntry> diagnosticInfoEntries){
        this.diagnosticInfoEntries = diagnosticInfoEntries;
    }

}
