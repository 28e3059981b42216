/*
 * Shows one class's library as a three-column grid and lets admins add to it. onCreate reads the
 * class id and name from the launching intent. It then listens to the signed-in user's record,
 * keeping isAdmin in step with its adminaccess flag, and calls ReadLibrary. ReadLibrary's listener
 * on decencydata/classes/library/<cid> rebuilds contactsList, the list LibraryAdapter renders, on
 * every change. From the menu an admin either opens AddUrl or picks a PDF; onActivityResult
 * uploads the chosen file to Firebase Storage, fetches its download URL, and SavePdf records it
 * under the same library node, which refreshes the grid. onDestroy removes both listeners.
 */
package com.calbelio.decency;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClassLibrary extends AppCompatActivity {
    /**
     * Reference to the current user's record, kept so onDestroy can detach adminListener from it.
     */
    DatabaseReference db;
    ValueEventListener adminListener;
    DatabaseReference library;
    ValueEventListener libraryListener;
    ProgressDialog pd;
    String cid;
    String classname;
    Toolbar toolbar;
    FirebaseUser fUser;
    FirebaseAuth fAuth;
    /**
     * Null until the first snapshot of the user record arrives, and stays null if adminaccess is
     * absent.
     */
    Boolean isAdmin;
    RecyclerView recycler;
    LinearLayout document1;
    LinearLayout document2;
    ConstraintLayout noFileAvailable;
    /**
     * Shared with LibraryAdapter. The library listener clears and refills this same instance, so
     * the adapter only needs notifyDataSetChanged.
     */
    private ArrayList<LibraryData> contactsList = new ArrayList<>();
    private LibraryAdapter listAdapter;
    /**
     * Request code that ties the picker started in SelectPdf to its result in onActivityResult.
     */
    int PICK_PDF_REQUEST = 111;
    Uri filePath;
    private static final int WRITE_REQUEST_CODE = 300;
    private static final String TAG = "ClassLibrary";


    public Boolean getAdmin() {
        return isAdmin;
    }

    public void setAdmin(Boolean admin) {
        isAdmin = admin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_library);

        Intent mintent = getIntent();
        // Must be read before ReadLibrary runs, since ReadLibrary builds the library path from
        // cid.
        cid = mintent.getStringExtra("cid");
        classname = mintent.getStringExtra("classname");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Library");
        toolbar.setSubtitle(classname);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fAuth = FirebaseAuth.getInstance();
        fUser = fAuth.getCurrentUser();

        // Requires a signed-in user: with none, getCurrentUser() returns null and getUid() throws
        // here.
        db = FirebaseDatabase.getInstance().getReference("decencydata/users").child(fUser.getUid());
        // This listener stays attached until onDestroy, so a change to adminaccess on the server
        // updates the flag while the screen is open.
        adminListener = db.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Boolean isadmin = (Boolean) dataSnapshot.child("adminaccess").getValue();
                setAdmin(isadmin);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        ReadLibrary();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.removeEventListener(adminListener);
        // ReadLibrary sets library, and onCreate calls ReadLibrary, so both listeners exist by the
        // time this runs.
        library.removeEventListener(libraryListener);
    }

    private void ReadLibrary() {
        recycler = findViewById(R.id.recyclerviewLibrary);
        // Three columns per row.
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(ClassLibrary.this, 3);
        recycler.setLayoutManager(gridLayoutManager);
        listAdapter = new LibraryAdapter(contactsList, this);
        recycler.setAdapter(listAdapter);

        noFileAvailable = findViewById(R.id.noFileAvailable);
        // Hidden until a snapshot shows that the library node does not exist.
        noFileAvailable.setVisibility(View.GONE);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        library = database.getReference().child("decencydata").
                child("classes").
                child("library").
                child(cid);

        libraryListener = library.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each change rebuilds the whole list from the snapshot, so no entry is duplicated
                // across updates.
                contactsList.clear();
                recycler.setVisibility(View.VISIBLE);
                if (!(dataSnapshot.exists())) {
                    listAdapter.notifyDataSetChanged();
                    noFileAvailable.setVisibility(View.VISIBLE);
                } else {
                    String bookname = "";
                    String bookurl = "";
                    String booktype = "";

                    for (DataSnapshot postsnapshot : dataSnapshot.getChildren()) {
                        // String.valueOf turns a missing child into the text "null" rather than
                        // skipping the entry.
                        bookname = String.valueOf(postsnapshot.child("bookname").getValue());
                        bookurl = String.valueOf(postsnapshot.child("bookurl").getValue());
                        booktype = String.valueOf(postsnapshot.child("booktype").getValue());

                        contactsList.add(new LibraryData(bookname, bookurl, booktype));
                    }
                    listAdapter.notifyDataSetChanged();
                    noFileAvailable.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_library_sidebar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Until the user record's first snapshot arrives, or when it has no adminaccess,
        // getAdmin() is null and equals throws. The empty catch swallows that, so the tap shows
        // neither the picker nor the toast.
        try {
            if (id == R.id.addpdf) {
                if (getAdmin().equals(true)) {
                    SelectPdf();
                } else {
                    Toast.makeText(this, "RESTRICTED!!! For admins only", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.addurl) {
                if (getAdmin().equals(true)) {
                    Intent mintent = new Intent(this, AddUrl.class);
                    // AddUrl receives the class id to add the link under.
                    mintent.putExtra("cid", cid);
                    startActivity(mintent);
                } else {
                    Toast.makeText(this, "RESTRICTED!!! For admins only", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
        }

        // super is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a result code other than RESULT_OK and is ignored here, as is
        // a result without a content URI.
        if (requestCode == PICK_PDF_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            {

                filePath = data.getData();

                String displayName = null;
                Uri returnUri = data.getData();
                // The display name is asked of the content provider because the URI itself need
                // not contain the file name. moveToFirst puts the cursor on the first row before
                // the name is read.
                Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                displayName = returnCursor.getString(nameIndex);
                returnCursor.close();

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReferenceFromUrl("gs://YOUR_BUCKET.appspot.com");

                // A local dialog; the listeners below capture this instance, not the pd field.
                ProgressDialog pd=new ProgressDialog(this);
                try{
                pd.setMessage("Uploading " + displayName);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setProgress(0);
                pd.show();

                // Each upload gets its own folder under the class id, so a file with the same name
                // never overwrites an earlier object in Storage.
                String fileName = cid + "/" + UUID.randomUUID() + "/" + displayName;
                StorageReference fileRef = storageRef.child(fileName);
                final UploadTask uploadTask = fileRef.putFile(filePath);


                uploadTask.addOnProgressListener( new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // Example: 512 of 2048 bytes sent gives 25.0, shown as 25. The cast
                        // truncates, so the bar reaches 100 only when every byte is sent.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        int currentprogress = (int) progress;
                        pd.setProgress(currentprogress);
                    }
                });

                uploadTask.addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                        Toast.makeText(ClassLibrary.this, "Uploading Paused!!!", Toast.LENGTH_SHORT).show();
                    }
                });

                // displayName is reassigned after it is declared, so the anonymous listener needs
                // this final copy.
                final String finalDisplayName = displayName;
                uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        // The failure listener below handles a failed task; this branch only acts
                        // on success.
                        if (task.isSuccessful()) {
                            // The download URL is a second asynchronous request. The dialog stays
                            // open until it answers, and only then is the entry saved.
                            Task<Uri> downloadUri = task.getResult().getStorage().getDownloadUrl();
                            downloadUri.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri url) {
                                    pd.dismiss();
                                    // The record stores the download URL rather than the storage
                                    // path.
                                    SavePdf(finalDisplayName, url.toString(), cid);
                                }
                            });

                        }
                    }
                });

                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        pd.dismiss();
                        Toast.makeText(ClassLibrary.this, "Unable to upload file, " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

                uploadTask.addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        pd.dismiss();
                        Toast.makeText(ClassLibrary.this, "Unable Cancelled", Toast.LENGTH_SHORT).show();
                      }
                });

            } catch (Exception e) {
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(this, "Unable to upload file", Toast.LENGTH_SHORT).show();
            }
            }
        }
    }

    public void SelectPdf() {
        Intent intent = new Intent();
        // Restricts the picker to PDFs. The result comes back in onActivityResult under
        // PICK_PDF_REQUEST.
        intent.setType("application/pdf");
        // ACTION_GET_CONTENT returns a content URI for the picked document.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_PDF_REQUEST);
    }

    private void SavePdf(String bookname, String bookurl, String cid) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference table = database.getReference();

        // The keys match those ReadLibrary reads back; savedby is stored but not read there.
        Map<String, String> map = new HashMap<>();
        map.put("bookname", bookname);
        // booktype is always "pdf" for entries saved by this method.
        map.put("booktype", "pdf");
        map.put("bookurl", bookurl);
        // fUser is taken in onCreate, so the account signed in when the screen opened is recorded
        // as the saver.
        map.put("savedby", fUser.getEmail());

        // push() gives every entry its own chronologically ordered key, so two files with the same
        // name still get separate records. The listener in ReadLibrary then refreshes the grid.
        table.child("decencydata").child("classes").child("library").child(cid).push().setValue(map);
    }
}
