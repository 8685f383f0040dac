/*
 * Base adapter that adds an edit mode and a set of selected row positions to a list. It also wires
 * a select-all button and a delete button found in an optional panel. Subclasses supply getCount
 * and deleteTasks. This class decides when deletion runs, clears the selection afterwards and
 * keeps both button labels in step through toggleSelection, which is called with -1 just to
 * refresh them.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.iptv.mpt.mm.R;

import java.util.HashSet;
import java.util.Set;

public abstract class SelectableListAdapter extends BaseAdapter implements View.OnClickListener {
    public Context context;
    private Button selectAllButton;
    private Button deleteButton;
    /**
     * Holds row indexes into the subclass's list, so it is cleared whenever those indexes may stop
     * matching: after deletion and on an edit-mode change.
     */
    public Set<Integer> selectedPositions = new HashSet<>();
    private boolean editMode = false;

    public SelectableListAdapter(Context context, View panel) {
        this.context = context;
        if (panel != null) {
            selectAllButton = panel.findViewById(R.id.btn_select_all);
            selectAllButton.setOnClickListener(this);
            deleteButton = panel.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(this);
        }
    }

    public abstract void deleteTasks(Set<Integer> positions);

    /**
     * A negative position leaves the selection unchanged and only refreshes the buttons. The
     * buttons exist only if a panel was passed to the constructor.
     */
    public void toggleSelection(int position) {
        if (position >= 0) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position);
            } else {
                selectedPositions.add(position);
            }
        }
        // The delete label is filled with the selection size, so 3 selected rows give a count of
        // 3, and the text colour changes once at least one row is selected.
        deleteButton.setText(String.format(context.getString(R.string.delete_with_number), selectedPositions.size()));
        if (selectedPositions.size() > 0) {
            deleteButton.setTextColor(Color.parseColor("#F6C117"));
        } else {
            deleteButton.setTextColor(Color.parseColor("#FFFFFF"));
        }
        // With an empty list and nothing selected, both counts are 0, so the button offers
        // unselect all.
        if (getCount() == selectedPositions.size()) {
            selectAllButton.setText(R.string.unselect_all);
        } else {
            selectAllButton.setText(R.string.select_all);
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // The selection is cleared only after deleteTasks has resolved the positions to items;
        // toggleSelection(-1) then resets the labels to zero.
        deleteTasks(selectedPositions);
        selectedPositions.clear();
        toggleSelection(-1);
        notifyDataSetChanged();
        dialog.cancel();
        Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_LONG).show();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public void delete(boolean need_confirm) {
        // With nothing selected, no dialog is shown and deleteTasks is not called.
        if (selectedPositions.size() <= 0) {
            return;
        }
        if (need_confirm) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getResources().getString(R.string.delete))
                    .setPositiveButton(context.getResources().getString(R.string.yes), (dialog, which) -> onDeleteConfirmed(dialog, which))
                    .setNegativeButton(context.getResources().getString(R.string.no), (dialog, which) -> onDeleteCancelled(dialog, which))
                    .create()
                    .show();
        } else {
            deleteTasks(selectedPositions);
            selectedPositions.clear();
            notifyDataSetChanged();
        }
    }

    public boolean isEditModel() {
        return editMode;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_select_all) {
            // Select-all acts as a toggle: when every row is selected, it clears the selection
            // instead.
            if (getCount() == selectedPositions.size()) {
                selectedPositions.clear();
                notifyDataSetChanged();
            } else {
                selectAll();
            }
        } else if (id == R.id.btn_delete) {
            delete(true);
        }
        // Runs for both buttons. After delete(true) the dialog is still open, so the labels are
        // refreshed again once deletion is confirmed.
        toggleSelection(-1);
    }

    public void selectAll() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    public void setEditModel(boolean on_off) {
        // Switching mode clears any selection; setting the same mode again keeps it.
        if (editMode != on_off) {
            selectedPositions.clear();
            toggleSelection(-1);
            notifyDataSetChanged();
        }
        editMode = on_off;
    }
}
