/*
 * Binds a list of Address rows, each with a type label, details, edit and delete buttons and a
 * radio button, and tracks a single selected address by token. The view holder turns clicks into
 * calls on the AddressListener, passing the row's Address. Tapping a radio makes that row's token
 * the selection and redraws all rows, so only the matching row stays checked. The selection is
 * read back through getToken.
 */
package fun.dalvelor.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fun.dalvelor.R;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.MyViewHolder> {
    private final List<Address> addresses;
    private final Context context;
    private final AddressListener addressListener;
    /**
     * Token of the selected address; null means no row is checked.
     */
    private String token;

    AddressAdapter(List<Address> addresses, Context context, AddressListener addressListener, String token) {
        // The list is kept by reference, so remove, add and addAll change the caller's list too.
        this.addresses = addresses;
        this.context = context;
        this.addressListener = addressListener;
        this.token = token;
    }

    void remove(Address address) {
        // Address does not override equals, so only the same instance is removed.
        addresses.remove(address);
        notifyDataSetChanged();
    }

    void add(Address address) {
        addresses.add(address);
        notifyDataSetChanged();
    }

    void addAll(ArrayList<Address> all) {
        addresses.addAll(all);
        notifyDataSetChanged();
    }

    public Address getAddress(int position) {
        return addresses.get(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_address, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Address address = addresses.get(position);
        holder.textViewName.setText(address.getName());
        // Leading and trailing spaces are trimmed for display only; the stored address keeps them.
        holder.textViewAddress.setText(address.getAddress().trim());
        holder.textViewLandmark.setText(String.format("%s - %s", context.getString(R.string.landmark),
                address.getLandmark().equals("") ? "N/A" : address.getLandmark()));
        holder.textViewMobile.setText(String.format("%s - %s", context.getString(R.string.number), address.getMobile()));
        // Type 1 reads as home, 2 as work and any other value as other.
        if (address.getType() == 1) {
            holder.textViewType.setText(R.string.home);
        } else if (address.getType() == 2) {
            holder.textViewType.setText(R.string.work);
        } else {
            holder.textViewType.setText(R.string.other);
        }
        // A row is checked only when its token equals the selection, so a null selection leaves
        // every row unchecked.
        holder.radioButton.setChecked(address.getToken().equals(token));
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    interface AddressListener {
        void onChange(Address address);

        void onDelete(Address address);

        void onEdit(Address address);
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView textViewType, textViewAddress, textViewLandmark, textViewMobile, textViewName;
        private final RadioButton radioButton;

        MyViewHolder(View view) {
            super(view);
            textViewType = view.findViewById(R.id.textViewType);
            textViewAddress = view.findViewById(R.id.textViewAddress);
            textViewLandmark = view.findViewById(R.id.textViewLandmark);
            textViewMobile = view.findViewById(R.id.textViewMobile);
            textViewName = view.findViewById(R.id.textViewName);
            Button buttonEdit = view.findViewById(R.id.buttonEdit);
            Button buttonDelete = view.findViewById(R.id.buttonDelete);
            radioButton = view.findViewById(R.id.radioButton);
            buttonEdit.setOnClickListener(this);
            buttonDelete.setOnClickListener(this);
            radioButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A holder being removed or re-laid out has no position; clicks at that moment are
            // ignored instead of indexing the list with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            Address address = addresses.get(getAdapterPosition());
            switch (view.getId()) {
                default:
                    break;
                case R.id.buttonEdit:
                    addressListener.onEdit(address);
                    break;
                case R.id.buttonDelete:
                    addressListener.onDelete(address);
                    break;
                case R.id.radioButton:
                    // The selection changes before onChange is called, so the listener already
                    // sees the new token through getToken. The full redraw then unchecks the
                    // previously chosen row.
                    token = address.getToken();
                    addressListener.onChange(address);
                    notifyDataSetChanged();
                    break;
            }
        }
    }
}
