/*
 * Supplies rows that show each genre's title, using the genre_dialog_item layout, to a view backed
 * by this ArrayAdapter. getView reuses a recycled row when one is given and otherwise inflates a
 * new one.
 */
package ru.sollevia.iptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.sollevia.iptv.models.Genre;

class GenreListAdapter extends ArrayAdapter<Genre>
{
    private final List<Genre> mGenres;

    public GenreListAdapter(Context context, List<Genre> objects) {
        super(context, R.layout.genre_dialog_item, objects);
        mGenres = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflates only when no recycled view is supplied; inflating without a parent means the
        // root's layout parameters from the layout file are not applied.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.genre_dialog_item, null);
        }

        Genre genre = mGenres.get(position);

        if (genre != null) {
            TextView genreTitle = v.findViewById(R.id.genreTitle);
            genreTitle.setText(genre.getTitle());
        }

        return v;
    }
}
