/*
 * Adapts a cursor to rows of a ListView. The adapter owns the cursor it holds and closes it when
 * replaced. With no cursor it counts zero rows. getItem moves the shared cursor, and getView then
 * reads the name from that same position.
 */
package helper;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.mivono.control.auto.R;

/**
 * Список трекеров по строкам {imei, name}: строка показывает имя, хранит IMEI в теге
 * и передаёт нажатие слушателю.
 */
public class ProfileAdapter extends BaseAdapter {
    /**
     * Not final, because updateCursor swaps it.
     */
    private Cursor cursor;
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;

    public ProfileAdapter(Cursor cursor, Context context, View.OnClickListener listener) {
        this.cursor = cursor;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Заменяет курсор, закрывая прежний.
     *
     * @return true, если получен новый курсор
     */
    public boolean updateCursor(Cursor cursor) {
        // Passing the current cursor again, including null when it is already null, closes
        // nothing, redraws nothing and returns false.
        if (cursor == this.cursor) {
            return false;
        }
        if (this.cursor != null) {
            this.cursor.close();
        }
        this.cursor = cursor;
        notifyDataSetChanged();
        // A null cursor still clears the list (getCount becomes 0), but the call reports false.
        return cursor != null;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // getView depends on this move: it calls getItem first, then reads column 1 from the row
        // it left the cursor on.
        cursor.moveToPosition(position);
        return cursor.getString(0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycles convertView when the list offers one; the inflated layout must have a TextView
        // as its root for the cast to hold.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_button, parent, false));
        view.setTag(getItem(position));
        view.setText(cursor.getString(1));
        // One listener serves every row; it tells rows apart by the tag set above.
        view.setOnClickListener(listener);
        return view;
    }
}
