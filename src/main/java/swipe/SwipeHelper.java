package swipe;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welriria.apis.FragmentResultHandler;
import com.welriria.apis.SectionedListController;

/** Swipe-to-delete for a list controller: rows it can edit swipe left, and a swipe removes the row. */
public class SwipeHelper extends ItemTouchHelper.Callback {
    public SectionedListController controller;
    public RecyclerView recyclerView;
    /** Adapter position of the row that was swiped away. */
    public int swipedKey = -1;
    // touches go on to the list
    public final View.OnTouchListener touchListener = (v, event) -> false;

    public SwipeHelper(Context context) {
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder holder) {
        int swipe = controller.canEditItem(holder) ? ItemTouchHelper.LEFT : 0;
        return makeMovementFlags(0, swipe);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder holder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        this.swipedKey = holder.getBindingAdapterPosition();
        new FragmentResultHandler(this, 0).onRefresh();
    }
}
