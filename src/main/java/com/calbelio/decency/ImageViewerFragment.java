package com.calbelio.decency;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

public class ImageViewerFragment extends Dialog {


    public ImageViewerFragment(Context context) {
        super(context);
    }

    ImageView imageview;
    String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageviewer_fragment);
        Toast.makeText(getContext(), "Click image for a larger view", Toast.LENGTH_SHORT).show();

        imageview = findViewById(R.id.imagefragment);

        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(getImageUrl()), "image/*");
                getContext().startActivity(intent);
                // Closes the dialog after the viewer is launched, so returning leads back past it.
                dismiss();

            }
        });

        Glide.with(getContext()).load(getImageUrl()).centerCrop()
                .placeholder(R.drawable.logowhite).into(imageview);


    }

}
