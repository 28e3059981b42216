/*
 * Screen for adding a titled web link to a class library. The class key arrives as the cid intent
 * extra. Submit checks that both fields are filled and that isValid accepts the URL, then pushes a
 * web-type entry recorded with the signed-in user's email and closes. The view button opens the
 * typed URL in whatever app handles it, without the isValid check.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.net.URL;
import java.util.HashMap;

public class AddUrl extends AppCompatActivity{

    Toolbar toolbar;
    DatabaseReference db;
    FirebaseAuth fAuth;
    FirebaseUser fUser;

    Button submitbutton;
    Button viewbutton;
    EditText addUrl;
    EditText addTittle;

    String cid;//class id

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.addnewpdf);
        fAuth = FirebaseAuth.getInstance();
        fUser = fAuth.getCurrentUser();

        // cid names the library node written on submit; the caller is expected to supply it.
        cid = getIntent().getStringExtra("cid");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Add URL");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The up arrow just closes the activity rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addTittle = findViewById(R.id.addTittle);
        addUrl = findViewById(R.id.addUrl);
        submitbutton = findViewById(R.id.submitbutton);
        viewbutton = findViewById(R.id.viewbutton);

        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tittleName = addTittle.getText().toString();
                String URLname = addUrl.getText().toString();

                // Checks run in order, so with both fields empty only the title message shows.
                if(tittleName.equals("")){
                    Snackbar.make(v, "Title is required", Snackbar.LENGTH_SHORT).show();
                }else if (URLname.equals("")){
                    Snackbar.make(v, "URL is required", Snackbar.LENGTH_SHORT).show();
                }else{

                    //check if URL is valid or not
                    if (isValid(URLname)){

                        //Add just the url
                        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
                        HashMap<String,String> data=new HashMap<>();
                        data.put("bookname",tittleName);
                        data.put("booktype","web");
                        data.put("bookurl",URLname);
                        data.put("savedby",fUser.getEmail());
                        // push() adds a new keyed child, so submitting the same URL twice stores
                        // two entries; finish follows without waiting for the write.
                        db.child("decencydata").child("classes").child("library").child(cid).push().setValue(data);
                        finish();
                    }else{
                        Snackbar.make(v, "URL is INVALID", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String URLname = addUrl.getText().toString();

                if (URLname.equals("")){
                    Snackbar.make(v, "URL is required", Snackbar.LENGTH_SHORT).show();
                }else{
                    // Only emptiness is checked here, so text that isValid rejects can still be
                    // passed to the viewer.
                    ViewLink(URLname);
                }
            }
        });

    }

    public void ViewLink(String url){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }catch (Exception e){
            Snackbar.make(viewbutton, "URL is INVALID", Snackbar.LENGTH_SHORT).show();
        }


    }

    public static boolean isValid(String url) {
        try {
            new URL(url).toURI();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
