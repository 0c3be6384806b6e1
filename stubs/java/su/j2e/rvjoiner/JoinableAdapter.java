// Stand-in for rv-joiner's JoinableAdapter (su.j2e:rv-joiner is not on Maven Central):
// one part of an RvJoiner list that shows the items of an inner adapter.
package su.j2e.rvjoiner;

import android.support.v7.widget.RecyclerView;

public class JoinableAdapter {

    final RecyclerView.Adapter adapter;

    public JoinableAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }
}
