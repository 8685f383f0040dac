/*
 * Holds the views of one file row (icon, name, path, date and inflated root) plus a resource id.
 * These are exposed both as public fields and through getters and setters. getInstance lazily
 * creates one shared instance, so every caller reads and writes the same set of references. resId
 * stays -1 until setResId is called.
 */
package app.update.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FileViewHolder {
    private static FileViewHolder instance;

    public ImageView imageView = null;
    public TextView fileNameView = null;
    public TextView filePathView = null;
    public TextView dateView = null;
    public View layoutInflaterView = null;
    public int resId = -1;

    private FileViewHolder() {

    }

    public static FileViewHolder getInstance() {
        // Created on the first call and reused afterwards, so views set by one caller replace
        // those set by another.
        if(instance == null){
            instance = new FileViewHolder();
        }
        return instance;
    }

    public TextView getDateView() {
        return dateView;
    }

    public TextView getFileNameView() {
        return fileNameView;
    }

    public TextView getFilePathView() {
        return filePathView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public View getLayoutInflaterView() {
        return layoutInflaterView;
    }

    public int getResId() {
        return resId;
    }

    public void setDateView(TextView dateView) {
        this.dateView = dateView;
    }

    public void setFileNameView(TextView fileNameView) {
        this.fileNameView = fileNameView;
    }

    public void setFilePathView(TextView filePathView) {
        this.filePathView = filePathView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setLayoutInflaterView(View layoutInflaterView) {
        this.layoutInflaterView = layoutInflaterView;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
