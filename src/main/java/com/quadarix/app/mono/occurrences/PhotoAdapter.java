package com.quadarix.app.mono.occurrences;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the pictures taken so far: a thumbnail and the file name. The names are bare file names
 * in the app's external Pictures directory, as AddDeliveryPictureActivity lists them.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder>
{
    ArrayList<String> fileNames;

    public PhotoAdapter(ArrayList<String> fileNames)
    {
        this.fileNames = fileNames;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        String fileName = fileNames.get(position);
        holder.name.setText(fileName);
        File file = new File(holder.itemView.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        // A small sample keeps the thumbnail's memory low; the pictures are already downsampled.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
    }

    @Override
    public int getItemCount()
    {
        return fileNames.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView thumbnail;
        TextView name;

        public ViewHolder(View itemView)
        {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.photo_thumbnail);
            name = itemView.findViewById(R.id.photo_name);
        }
    }
}
