// Stand-in for rv-joiner's JoinableLayout (su.j2e:rv-joiner is not on Maven Central):
// one part of an RvJoiner list that shows a layout as a single item, e.g. a section title.
package su.j2e.rvjoiner;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class JoinableLayout extends JoinableAdapter {

    public JoinableLayout(final int layoutResId) {
        super(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(layoutResId, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        });
    }
}
