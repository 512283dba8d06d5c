/*
 * Replaces the material drawer adapter's bind listener with one that skips unbinding view holders
 * carrying no adapter item tag and otherwise keeps the library's behavior. Does nothing if the
 * drawer or its adapter is null.
 */
package valnovex.phototracker.utils;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.listeners.OnBindViewHolderListenerImpl;
import com.mikepenz.materialdrawer.Drawer;

import static valnovex.phototracker.utils.Utils.isNull;

public class MenuErrorLogFixer {

    public static void fix(Drawer drawer) {
        if (!isNull(drawer) && !isNull(drawer.getAdapter()))
            drawer.getAdapter().withOnBindViewHolderListener(new OnBindViewHolderListenerImplBase());
    }

    /**
     * Differs from its base class only in unBindViewHolder.
     */
    private static class OnBindViewHolderListenerImplBase extends OnBindViewHolderListenerImpl {
        @Override
        public void unBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            // skip holders without an adapter item tag
            if (isNull(FastAdapter.getHolderAdapterItemTag(viewHolder)))
                return;
            // передаем управление в наследуемый класс
            super.unBindViewHolder(viewHolder, pos);
        }
    }

}
