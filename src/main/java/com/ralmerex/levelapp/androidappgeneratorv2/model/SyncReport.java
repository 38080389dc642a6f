/*
 * Result of a sync check: files to download and registered files to delete. Both lists start empty
 * and are filled in place through the getters; Serializable, so the report can travel as an intent
 * extra.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SyncReport implements Serializable {

    private List<SyncFileDescriptor> listaSyncFileDescriptorDaScaricare = new ArrayList<>();
    private List<LocalFileDescriptor> listaLocalFileDescriptorDaEliminare = new ArrayList<>();

    public List<SyncFileDescriptor> getListaSyncFileDescriptorDaScaricare() {
        return listaSyncFileDescriptorDaScaricare;
    }

    public List<LocalFileDescriptor> getListaLocalFileDescriptorDaEliminare() {
        return listaLocalFileDescriptorDaEliminare;
    }

}
