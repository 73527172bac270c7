/*
 * Lists the persisted model and download-record classes and, when run as its own program, has
 * OrmLite write their table configuration to ormlite_config.txt from the annotations on those
 * classes.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewRecord;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.OtherFolioPart;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Only the classes in this array get an entry in the generated config file, so a newly
     * persisted type must be added here before the file is regenerated.
     */
    private static final Class<?>[] CLASSES = new Class<?>[] {
            FolioPreviewRecord.class,
            Folio.class,
            Article.class,
            Section.class,
            OtherFolioPart.class,
            PartDownload.class,
            SectionDownload.class,
            FolioDownload.class,
            Subscription.class
    };

    public static void main(String[] args) throws Exception {
        // generate a config file
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
