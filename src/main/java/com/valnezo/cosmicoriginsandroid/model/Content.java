/*
 * Describes a library item that can be downloaded, installed, archived and updated, and that is
 * persisted through Persistable. The getters can be called freely, but every change goes through a
 * setter guarded by a ModificationKey, and it is reported on the changed signal as a list of
 * PropertyChange.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.persistence.Persistable;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationOwner;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A downloadable, persisted item of the library (a Folio, a Section or a FolioPart) and its
 * install state. The setters need the item's ModificationKey, which only the item's current
 * state-changing operation holds; they throw IllegalArgumentException for any other key.
 * ContentImpl implements it.
 */
public interface Content<T> extends OperationOwner, Persistable {
   /**
    * The id of the item in the local database; it never changes.
    */
   String getLocalStorageId();

   /**
    * The version on the server, -1 when unknown or marked for deletion.
    */
   int getCurrentServerVersion();

   /**
    * The installed version, -1 when nothing is installed.
    */
   int getInstalledVersion();

   /**
    * Set on its own through setInstalled, separately from the installed version.
    */
   boolean isInstalled();

   /**
    * The number of bytes to download for the item.
    */
   long getDownloadSize();

   /**
    * canDownload, canArchive and canUpdate report which operation the current state allows.
    */
   boolean canDownload();

   boolean canArchive();

   boolean canUpdate();

   /**
    * Per getCurrentServerVersion, the server version then reads -1.
    */
   void markForDeletion(ModificationKey key);

   /**
    * Use -1 to record that nothing is installed, which matches getInstalledVersion.
    */
   void setInstalledVersion(ModificationKey key, int installedVersion);

   void setInstalled(ModificationKey key, boolean isInstalled);

   /**
    * The file the download of the item is written to.
    */
   File getTempFile(ModificationKey key) throws IOException;

   /**
    * Dispatches the list of property changes of each modification.
    */
   Signal<List<PropertyChange<T>>> getChangedSignal();
}
