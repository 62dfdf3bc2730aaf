package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.PinBindingImpl;

import com.solvobex.nimbus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * DataBinder mapper class. Maps the app's data-bound layouts, currently the Bluetooth
 * pairing pin dialog, to their generated binding classes.
 */
public class NimbusBindingMapper extends DataBinderMapper {

    // Key array
    private static final SparseIntArray layoutIds = new SparseIntArray(1);

    // Static array with R.layout enums
    static {
        // The value 1 is this mapper's own key for the layout; 0 is left free because
        // SparseIntArray.get returns 0 for an unmapped id.
        layoutIds.put(R.layout.bluetooth_pin_dialog, 1);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The base adapters mapper is listed so bindings from that library still resolve alongside
        // this one.
        ArrayList<DataBinderMapper> results = new ArrayList<DataBinderMapper>(1);
        results.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return results;
    }

    @Override
    public ViewDataBinding getDataBinder(
        DataBindingComponent bindingComponent, View view, int layoutId) {
        // Check for valid binding layout id
        int localizedLayoutId = layoutIds.get(layoutId);

        // Zero means the layout id is not mapped here, so null is returned and other mappers may
        // handle it.
        if (localizedLayoutId > 0) {
            // Get the correct tag and ensure it is valid
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }

            // Switch with the valid layout keys
            switch (localizedLayoutId) {
                case 1: {
                    // Only the first-variant tag of this layout is accepted; any other tag on a
                    // mapped layout fails loudly instead of returning null.
                    if ("layout/bluetooth_pin_dialog_0".equals(tag)) {
                        return new PinBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bluetooth_pin_dialog is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(
        DataBindingComponent bindingComponent, View[] views, int layoutId) {

        // A null or empty view array yields null rather than an exception.
        if(views == null || views.length == 0) {
            return null;
        }

        int localizedLayoutId = layoutIds.get(layoutId);

        if (localizedLayoutId > 0) {
            // Get the view 0 tag and validate it
            final Object tag = views[0].getTag();
            // A mapped layout still requires a tag on the first view, even though no binding is
            // returned.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }

            // No multi-view layouts are mapped
            return null;
        }
        return null;
    }

}
