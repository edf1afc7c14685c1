package com.raltatia.ui.account;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.model.Package;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PackageAdapterTest {

    /**
     * Every package shares one title and image URL, so the rows differ only in type, recurring
     * flag, price, length and period.
     */
    private static Package pack(Package.Type type, boolean recurring, int price, int length, Package.Period period) {
        return new Package("Sports", Backend.BASE + "/media/img/sports_arena.png", type, recurring, price, length, period);
    }

    @Test
    public void rowsDescribeTheTypeAndPriceThePeriod() throws Exception {
        // Started so the image URL under Backend.BASE has something to load from.
        Fixtures.backend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PackageAdapter adapter = new PackageAdapter(activity);
        adapter.addItems(Arrays.asList(
                pack(Package.Type.GROUP, true, 10, 1, Package.Period.MONTH),
                pack(Package.Type.GROUP, false, 0, 1, Package.Period.MONTH),
                pack(Package.Type.CHANNEL, true, 2, 1, Package.Period.DAY),
                pack(Package.Type.CHANNEL, false, 5, 3, Package.Period.MONTH),
                pack(Package.Type.CHANNEL, true, 25, 3, Package.Period.MONTH),
                pack(Package.Type.GROUP, true, 4, 7, Package.Period.DAY)));

        // A length of 1 gives "/month" with no count, while a length of 3 gives "/ 3 months". A
        // one-off $5 channel for 3 months shows just "$5", because the period is dropped when a
        // package is not recurring.
        String[] expected = {
                "Sports|Channel package, renewed automatically|$10 /month",
                "Sports|Channel package|Free",
                "Sports|Premium channel subscription, renewed automatically|$2 /day",
                "Sports|Premium channel subscription|$5",
                "Sports|Premium channel subscription, renewed automatically|$25 / 3 months",
                "Sports|Channel package, renewed automatically|$4 / 7 days"};
        // One holder is rebound for every position, and each bind overwrites the last one's text,
        // so each row is checked before the next bind.
        PackageAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        for (int i = 0; i < expected.length; i++) {
            adapter.onBindViewHolder(holder, i);
            assertEquals(expected[i], holder.mPackageTitle.getText() + "|" + holder.mPackageDescription.getText() + "|" + holder.mPackagePrice.getText());
        }
        // Only the last bind's image is awaited, because the holder now shows that row.
        Fixtures.waitFor(() -> holder.mPackageImage.getDrawable() != null);
    }
}
