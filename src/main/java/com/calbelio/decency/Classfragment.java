/*
 * Shows which of a fixed set of IELTS classes the signed-in user has joined. After a 150 ms delay
 * it listens on that user's node under decencydata/users. Each callback rebuilds the class
 * catalogue, clears the list it shares with ClassAdapter_2, and matches each classroom cid against
 * the catalogue in unlockclasses, adding one row per match. When there are no classroom entries or
 * no match, a not-registered panel replaces the list. The listener is removed when the view is
 * destroyed.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Classfragment extends Fragment {

    LinearLayout buttontochat;
    FirebaseAuth fAuth;
    FirebaseUser fUser;
    DatabaseReference db;
    /**
     * Overwritten for each classroom child in the callback loop, so afterwards it holds the last
     * child's cid unless setClassid changes it.
     */
    String classid;
    private RecyclerView recycler;
    private ClassAdapter_2 listAdapter;
    /**
     * The adapter holds this same list, so every change here is followed by notifyDataSetChanged.
     */
    private ArrayList<ClassData_2> contactsList = new ArrayList<ClassData_2>();
    ProgressBar progressBar;
    LinearLayout noClass;
    Button clickToRegister;
    /**
     * Built by AddClasses and read by unlockclasses; the callback calls AddClasses first so it is
     * set before any lookup.
     */
    JSONArray jsonArray;
    TextView reportText;
    ValueEventListener listener;

    public String getClassid() {
        return classid;
    }

    public void setClassid(String classid) {
        this.classid = classid;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.class_fragment, container, false);

        fAuth = FirebaseAuth.getInstance();
        fUser = fAuth.getCurrentUser();

        progressBar = view.findViewById(R.id.login_progress_database);
        recycler = view.findViewById(R.id.recycler_viewclass2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);

        listAdapter= new ClassAdapter_2(contactsList, getActivity());
        recycler.setAdapter(listAdapter);

        clickToRegister = view.findViewById(R.id.clickToRegister);
        clickToRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent  = new Intent(getContext(), Register.class);
                startActivity(intent);


            }
        });

        noClass = view.findViewById(R.id.noClass);

        reportText = view.findViewById(R.id.reportText);
        // The panel holding this text is hidden while the list has rows and shown by NoClass.
        reportText.setText("YOU ARE NOT REGISTERED ON IELTS CLASSES");


        // The runnable runs on the main thread, after the views above are bound, so the callbacks
        // can touch them directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // With no signed-in user fUser is null, getUid throws, the catch below
                    // swallows it, and listener stays null.
                    db = FirebaseDatabase.getInstance().getReference("decencydata/users").child(fUser.getUid());
                    // addValueEventListener fires now and again on every later change to the user
                    // node, so the rebuild below runs each time, until onDestroyView removes it.
                    listener = db.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                            // Rebuilds the seven-entry catalogue on every callback before any cid
                            // is matched.
                            AddClasses();
                            progressBar.setVisibility(View.GONE);
                            DataSnapshot classroom = dataSnapshot.child("classroom");
                            // Clearing before the loop keeps repeated callbacks from duplicating
                            // rows. With no classroom children the loop never runs, so the
                            // not-registered panel is shown here.
                            contactsList.clear();
                            listAdapter.notifyDataSetChanged();
                            if (classroom.getChildrenCount() == 0) {
                                NoClass();
                            }
                            for (DataSnapshot classRoom : classroom.getChildren()) {
                                // A classroom child with no cid yields the string "null", which
                                // matches no catalogue id.
                                classid = String.valueOf(classRoom.child("cid").getValue());
                                // Whole numbers come back from the database as Long; a missing
                                // joined value passes null on to ClassData_2.
                                Long joined = (Long) classRoom.child("joined").getValue();
                                unlockclasses(classid, joined);

                            }


                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }catch (Exception e){}

            }
        }, 150);

        return view;
    }

    /**
     * Replaces jsonArray with seven entries, each with an id, a display name and a validfor of 30.
     */
    public void AddClasses(){

        JSONObject obj1 = new JSONObject();
        try {
            obj1.put("id", "clsrm_iet_001");
            // validfor becomes the duration argument of ClassData_2 when unlockclasses finds this
            // id.
            obj1.put("validfor", 30);
            obj1.put("name", "IELTS SPEAKING");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj2 = new JSONObject();
        try {
            obj2.put("id", "clsrm_iet_002");
            obj2.put("validfor", 30);
            obj2.put("name", "IELTS READING(ACADEMIC)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj3 = new JSONObject();
        try {
            obj3.put("id", "clsrm_iet_003");
            obj3.put("validfor", 30);
            obj3.put("name", "IELTS READING(GENERAL)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj4 = new JSONObject();
        try {
            obj4.put("id", "clsrm_iet_004");
            obj4.put("validfor", 30);
            obj4.put("name", "IELTS LISTENING");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj5 = new JSONObject();
        try {
            obj5.put("id", "clsrm_iet_005");
            obj5.put("validfor", 30);
            obj5.put("name", "IELTS WRITING(ACADEMIC)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj6 = new JSONObject();
        try {
            obj6.put("id", "clsrm_iet_006");
            obj6.put("validfor", 30);
            obj6.put("name", "IELTS WRITING(GENERAL)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj7 = new JSONObject();
        try {
            obj7.put("id", "clsrm_iet_007");
            obj7.put("validfor", 30);
            obj7.put("name", "IELTS GENERAL CLASS");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonArray = new JSONArray();
        jsonArray.put(obj1);
        jsonArray.put(obj2);
        jsonArray.put(obj3);
        jsonArray.put(obj4);
        jsonArray.put(obj5);
        jsonArray.put(obj6);
        jsonArray.put(obj7);

    }

    /**
     * Scans all seven catalogue entries for the given cid. For example, cid "clsrm_iet_004" adds
     * one row named "IELTS LISTENING" with duration 30 and shows the list. An unknown cid with an
     * empty list calls NoClass on every pass. Two classroom entries with the same cid add two
     * rows.
     */
    public void unlockclasses(String classid, Long joined){

        try{

            for(int i=0; i<jsonArray.length(); i++) {

                String className;
                int duration;
                String idclass;

                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    idclass = jsonObject.getString("id");
                    className = jsonObject.getString("name");
                    duration = jsonObject.getInt("validfor");

                    if(idclass.equals(classid)) {
                        ClassData_2 contacts = new ClassData_2(className, idclass, true, joined, duration);
                        contactsList.add(contacts);
                        noClass.setVisibility(View.GONE);
                        recycler.setVisibility(View.VISIBLE);
                    }else if(contactsList.isEmpty()){
                        NoClass();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }catch (Exception e){}


        // Runs once per classroom entry, whether or not anything was added.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the list and shows the not-registered panel with its register button.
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
            // Stops later database changes from calling back into views that no longer exist.
            db.removeEventListener(listener);
        }
    }
}
