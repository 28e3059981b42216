/*
 * Lists the classes the signed-in user is enrolled in. 150 ms after the view is created, it
 * attaches a live listener to the user's node. Each update rebuilds the fixed seven-entry catalog
 * in AddClasses and clears the list. Then, for each classroom child, unlockclasses adds a
 * ClassData for every catalog entry whose id equals that child's cid. When nothing matches,
 * NoClass shows a panel whose button opens Register. onDestroyView removes the listener.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    FirebaseAuth fAuth;
    FirebaseUser fUser;
    DatabaseReference db;
    LinearLayout buttontochat, noClass;
    ProgressBar student_progress;
    TextView userEmail, userName, reportText;
    Button clickToRegister;
    String classid;
    private RecyclerView recycler;
    /**
     * Backing list shared with listAdapter; every change must be followed by notifyDataSetChanged
     * for the RecyclerView to show it.
     */
    private ArrayList<ClassData> contactsList = new ArrayList<>();
    private ClassAdapter listAdapter;
    /**
     * Catalog built by AddClasses and read by unlockclasses, so AddClasses must run first.
     */
    JSONArray jsonArray;
    ValueEventListener listener;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.profile_fragment, container, false);


        fAuth = FirebaseAuth.getInstance();
        fUser = fAuth.getCurrentUser();
        student_progress = rootView.findViewById(R.id.student_progress);



        recycler = rootView.findViewById(R.id.recycler_viewclass);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);
        recycler.setVisibility(View.VISIBLE);
        listAdapter = new ClassAdapter(contactsList, getActivity());
        recycler.setAdapter(listAdapter);

        noClass = rootView.findViewById(R.id.noClass);
        clickToRegister = rootView.findViewById(R.id.clickToRegister);
        clickToRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent intent = new Intent(getContext(), Register.class);
                startActivity(intent);
            }
        });

        reportText = rootView.findViewById(R.id.reportText);
        reportText.setText("YOU ARE NOT REGISTERED ON NCLEX CLASSES");

        // Handler() binds to the looper of the thread creating the view, so the listener is
        // attached on the UI thread 150 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // With no signed-in user, getUid throws and the empty catch leaves db and
                    // listener unset.
                    db = FirebaseDatabase.getInstance().getReference("decencydata/users").child(fUser.getUid());
                    // Removed in onDestroyView, with the views it fills.
                    listener = db.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // Rebuilding the catalog at the start of each update ensures jsonArray
                            // is set before unlockclasses reads it.
                            AddClasses();

                            DataSnapshot classroom = dataSnapshot.child("classroom");

                            // Emptying the list first means each update shows only the current
                            // classroom entries, with no duplicates from earlier updates.
                            contactsList.clear();
                            listAdapter.notifyDataSetChanged();
                            student_progress.setVisibility(View.GONE);
                            // With no classroom children the loop never runs, so the
                            // not-registered panel is shown here.
                            if (classroom.getChildrenCount() == 0) {
                                NoClass();
                            }
                            for (DataSnapshot snapshot : classroom.getChildren()) {

                                // The classid field is overwritten for each child and keeps the
                                // last cid seen.
                                classid = String.valueOf(snapshot.child("cid").getValue());
                                // joined is passed through unchanged and is null when the child
                                // has no joined value.
                                Long joined = (Long) snapshot.child("joined").getValue();

                                unlockclasses(classid, joined);
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

                }
                catch (Exception e){}
            }
        }, 150);


        return rootView;
    }

    /**
     * Builds a new array of seven entries, each with id, validfor and name, and replaces any
     * earlier array.
     */
    public void AddClasses(){
        final JSONObject classone = new JSONObject();
        try {
            classone.put("id", "clsrm_ncx_001");
            classone.put("validfor", 42);
            classone.put("name", "Content Review Class(Class 1)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject classtwo = new JSONObject();
        try {
            classtwo.put("id", "clsrm_ncx_002");
            classtwo.put("validfor", 14);
            classtwo.put("name", "Mastery Class(Class 2)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject classthree = new JSONObject();
        try {
            classthree.put("id", "clsrm_ncx_003");
            classthree.put("validfor", 30);
            classthree.put("name", "Reloaded Class(Class 3)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject classfour = new JSONObject();
        try {
            classfour.put("id", "clsrm_ncx_004");
            classfour.put("validfor", 30);
            classfour.put("name", "General Class");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject classfive = new JSONObject();
        try {
            classfive.put("id", "clsrm_ncx_005");
            classfive.put("validfor", 30);
            classfive.put("name", "About To Test Class");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject classsix = new JSONObject();
        try {
            classsix.put("id", "clsrm_ncx_006");
            classsix.put("validfor", 30);
            classsix.put("name", "Make Up Class 1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject classseven = new JSONObject();
        try {
            classseven.put("id", "clsrm_ncx_007");
            classseven.put("validfor", 30);
            classseven.put("name", "Make Up Class 2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonArray = new JSONArray();
        jsonArray.put(classone);
        jsonArray.put(classtwo);
        jsonArray.put(classthree);
        jsonArray.put(classfour);
        jsonArray.put(classfive);
        jsonArray.put(classsix);
        jsonArray.put(classseven);

    }

    /**
     * Matches one cid against every catalog entry. Example with cid clsrm_ncx_003 and an empty
     * list: entries 1 and 2 do not match, so NoClass shows the panel. Entry 3 matches, so a
     * ClassData is added and the list is shown. Entries 4 to 7 do not match, but the list is no
     * longer empty, so nothing changes. A cid that matches no entry leaves the panel showing.
     */
    public void unlockclasses(String classid, Long joined){

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String id = obj.getString("id");
                    String name = obj.getString("name");
                    int validfor = obj.getInt("validfor");

                    if (id.equals(classid)) {
                        contactsList.add(new ClassData(name, id, true, joined, validfor));
                        noClass.setVisibility(View.GONE);
                        recycler.setVisibility(View.VISIBLE);
                    }
                    else{
                        if (contactsList.isEmpty()){
                            NoClass();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){}
        // One refresh after the loop covers every entry added for this cid.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the list and shows the not-registered panel with its Register button.
     */
    public void NoClass(){
        recycler.setVisibility(View.GONE);
        noClass.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null until the delayed attach has run, or when no one is signed in.
        if (listener != null) {
            db.removeEventListener(listener);
        }
    }

}
