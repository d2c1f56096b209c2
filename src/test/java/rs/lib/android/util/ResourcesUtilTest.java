/*
 * Checks that ResourcesUtil.getDimensionDp reads DimenIds.dimen2 from the application's resources
 * back in dp, expecting 8.
 */
package rs.lib.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.os.resources.DimenIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesUtilTest {
    @Test
    public void readsPinnedDimenInDp() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals(8, ResourcesUtil.getDimensionDp(resources, DimenIds.dimen2));
    }
}
