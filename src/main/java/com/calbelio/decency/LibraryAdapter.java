/*
 * Binds LibraryData items to rows of the itemclasslibrary layout, each showing a book name and an
 * icon picked from its type. Tapping a row's document area hands the book URL to any app that can
 * view it. A failure to launch shows a toast instead of ending the app. The list is kept by
 * reference, and a null list counts as empty.
 */
package com.calbelio.decency;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ContactHolders> {
    private ArrayList<LibraryData> contactsList;
    private Context mContext;

    public LibraryAdapter(ArrayList<LibraryData> contactsList, Context mContext){
        this.contactsList = contactsList;
        this.mContext = mContext;
    }
    @NonNull
    @Override
    public ContactHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        ContactHolders holder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem = layoutInflater.inflate(R.layout.itemclasslibrary, parent, false);
        holder = new ContactHolders(listItem);
        return holder;

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return (contactsList == null) ? 0:contactsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolders holders, int position) {

        final LibraryData contact = contactsList.get(position);

        holders.setBookName(contact.getBookname());


        // Only "pdf", "audio" and "web" set an icon; any other type keeps whatever an earlier bind
        // of this reused holder, or the layout, left there.
        if (contact.getBooktype().equals("pdf")){

            holders.libraryType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pdf));

        }else if (contact.getBooktype().equals("audio")){

            holders.libraryType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.volume));

        }else if (contact.getBooktype().equals("web")) {

            holders.libraryType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.internet));

        }

        // Set again on each bind so the click uses this position's URL.
        holders.clickdoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


               // For example, when no installed app handles the URI, startActivity throws and the
               // toast is shown instead.
               try{

                   Intent intent2  = new Intent(Intent.ACTION_VIEW, Uri.parse(contact.getBookurl()));
                   mContext.startActivity(intent2);

                } catch (Exception e) {

                    Toast.makeText(mContext, "Unable to open file", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
public class ContactHolders extends RecyclerView.ViewHolder{

    private TextView bookname;
    private ImageView libraryType;
    private LinearLayout clickdoc;
    public ContactHolders(View itemView) {
        super(itemView);

        bookname = itemView.findViewById(R.id.bookName);
        libraryType = itemView.findViewById(R.id.libraryType);
        // Only the view with id document1 is clickable, not the whole row.
        clickdoc = itemView.findViewById(R.id.document1);

    }

    public void setBookName(String name){
        bookname.setText(name);

    }
}
}
