/*
 * Stores groups of content as lists of local storage ids and restores them by looking each id up
 * again. The writer emits, for each collection in turn, an int count followed by that many UTF
 * ids, then Base64-encodes the whole stream. The reader consumes one such count-and-ids block per
 * call, so collections must be read back in the order they were written.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import android.util.Base64;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {
    @Inject
    public PersistenceUtils() {}

    public <T> void readPersistedObjectCollection(ObjectInputStream inputStream, Collection<T> collection, Queryable<T> queryable) throws IOException, SQLException {
        // A missing id is logged and skipped, so for a count of 3 with one unknown id the
        // collection gains only 2 items.
        int collectionSize = inputStream.readInt();
        for (int i = 0; i < collectionSize; i++) {
            String id = inputStream.readUTF();
            T content = queryable.queryForId(id);
            if (content != null) {
                collection.add(content);
            }
            else {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
            }
        }
    }

    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collections) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;

        String serializedFolioParts = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            for (Collection<? extends Content<?>> collection : collections) {
                // Holds the collection's lock so the count written matches the ids that follow,
                // for any other code that also locks on it.
                synchronized (collection) {
                    objectOutputStream.writeInt(collection.size());
                    for (Content<?> item : collection) {
                        objectOutputStream.writeUTF(item.getLocalStorageId());
                    }
                }
            }

            // Closing before toByteArray flushes the object stream's buffered data; reading the
            // bytes earlier can miss the tail.
            objectOutputStream.close();

            serializedFolioParts = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        }
        catch (IOException ex) {
            // Any IOException here, such as an id too long for writeUTF, is logged and the method
            // returns null instead of throwing.
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem serializing the collections of content");
        }
        finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
            catch (IOException ex) {
                DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem serializing the collections of content");
            }
        }

        return serializedFolioParts;
    }
}
