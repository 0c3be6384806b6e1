// Stand-in for rv-joiner's RvJoiner (su.j2e:rv-joiner is not on Maven Central): joins the added
// layouts and adapters, in the order they were added, into the one adapter getAdapter() returns.
package su.j2e.rvjoiner;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RvJoiner {

    private final List<RecyclerView.Adapter> adapters = new ArrayList<>();

    // Joined view type i is view type typeInnerTypes[i] of adapter typeAdapters[i].
    private final List<RecyclerView.Adapter> typeAdapters = new ArrayList<>();
    private final List<Integer> typeInnerTypes = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> joinedAdapter = new JoinedAdapter();

    // Any change in a joined adapter redraws the whole joined list.
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            joinedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            joinedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            joinedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            joinedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            joinedAdapter.notifyDataSetChanged();
        }
    };

    public void add(JoinableAdapter joinable) {
        adapters.add(joinable.adapter);
        joinable.adapter.registerAdapterDataObserver(observer);
        joinedAdapter.notifyDataSetChanged();
    }

    public RecyclerView.Adapter getAdapter() {
        return joinedAdapter;
    }

    private class JoinedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            int count = 0;
            for (RecyclerView.Adapter adapter : adapters) {
                count += adapter.getItemCount();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            RecyclerView.Adapter adapter = adapterAt(position);
            int innerType = adapter.getItemViewType(position - startOf(adapter));
            for (int i = 0; i < typeAdapters.size(); i++) {
                if (typeAdapters.get(i) == adapter && typeInnerTypes.get(i) == innerType) {
                    return i;
                }
            }
            typeAdapters.add(adapter);
            typeInnerTypes.add(innerType);
            return typeAdapters.size() - 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return typeAdapters.get(viewType).onCreateViewHolder(parent, typeInnerTypes.get(viewType));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecyclerView.Adapter adapter = adapterAt(position);
            adapter.onBindViewHolder(holder, position - startOf(adapter));
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            typeAdapters.get(holder.getItemViewType()).onViewRecycled(holder);
        }

        private RecyclerView.Adapter adapterAt(int position) {
            int start = 0;
            for (RecyclerView.Adapter adapter : adapters) {
                start += adapter.getItemCount();
                if (position < start) {
                    return adapter;
                }
            }
            return null;
        }

        private int startOf(RecyclerView.Adapter adapter) {
            int start = 0;
            for (RecyclerView.Adapter joined : adapters) {
                if (joined == adapter) {
                    break;
                }
                start += joined.getItemCount();
            }
            return start;
        }
    }
}
