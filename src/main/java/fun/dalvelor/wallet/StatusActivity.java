package fun.dalvelor.wallet;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import fun.dalvelor.R;

/**
 * Shows how a payment ended: the extras title and message, the title green when type (payment
 * succeeded) is true and red otherwise.
 */
public class StatusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(getIntent().getStringExtra("title"));
        textViewTitle.setTextColor(ContextCompat.getColor(this, getIntent().getBooleanExtra("type", false) ? R.color.green : R.color.red));
        TextView textViewDetail = findViewById(R.id.textViewDetail);
        textViewDetail.setText(getIntent().getStringExtra("message"));
    }
}
