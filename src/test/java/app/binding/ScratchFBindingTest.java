package app.binding;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.databinding.DataBindingUtil;
import com.solvobex.nimbus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchFBindingTest {
    @Test
    public void binds() {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        PinBindingBase b = DataBindingUtil.inflate(LayoutInflater.from(ctx), R.layout.bluetooth_pin_dialog, null, false);
        assertTrue(b.hasPendingBindings());
        ShadowLooper.idleMainLooper();
        assertFalse(b.hasPendingBindings());
        assertSame(b, DataBindingUtil.bind(b.getRoot(), R.layout.bluetooth_pin_dialog));
    }
}
