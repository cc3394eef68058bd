/*
 * Builds the rows of a table card: each TableCardRowBean becomes a horizontal row on a 12-unit
 * weight grid, with each cell's width weighted by its span. init sets the inherited list fields,
 * and createView either returns a finished row or null when its cells are missing, more than four,
 * or don't add up to 12 spans.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.TableCardRowBean;
import com.prirarix.whistle.common.utils.DisplayUtils;

import java.util.List;

public class TableCardView extends ListCardContentView {
    public TableCardView(@NonNull Context context) {
        super(context);
        init();
    }

    public TableCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Sets inherited fields of ListCardContentView: an item count of 14, fixed collapsed and
        // expanded heights from resources, and no divider.
        maxItemCount = 14;
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.card_table_height_def);
        expandedHeight = getResources().getDimensionPixelSize(R.dimen.card_table_height_exp);
        hasDivider = false;
    }

    @Override
    public View createView(Object data) {
        LinearLayout layout = null;
        List<TableCardRowBean.TableCellBean> cells = ((TableCardRowBean) data).getData();
        if (cells == null || cells.size() == 0 || cells.size() > 4) {
            // 错误的数据
        } else {
            // Adds up the declared spans, e.g. 6 + 3 + 3 = 12 gives a valid row.
            int spans = 0;
            for (TableCardRowBean.TableCellBean cell : cells) {
                spans += cell.getSpan();
            }
            if (spans == 0) {
                // 未指定 span, 平均分配
                for (TableCardRowBean.TableCellBean cell : cells) {
                    // An even share: 12 divided by 1 to 4 cells gives 12, 6, 4 or 3, each exact.
                    cell.setSpan(12 / cells.size());
                }
                spans = 12;
            }

            // A row whose spans add up to anything else, e.g. 5 + 5 = 10, is left as null.
            if (spans != 12) {
                // 错误的数据
            }else {
                // Row height from resources times scale, rounded half up.
                int height = (int) (context.getResources().getDimension(R.dimen.card_table_row_height) * scale + 0.5);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(layoutParams);
                layout.setWeightSum(12);

                for (TableCardRowBean.TableCellBean cell : cells) {
                    layout.addView(createCell(cell));
                }
            }
        }
        return layout;
    }

    private View createCell(TableCardRowBean.TableCellBean cellInfo) {
        // Width 0 lets the weight decide the width, so a span of 6 fills half of the 12-unit row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = cellInfo.getSpan();
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * scale);
        textView.setText(cellInfo.getText());
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLayoutParams(layoutParams);
        // When the color can't be parsed, the exception is caught and the default text color
        // stays.
        try {
            textView.setTextColor(DisplayUtils.parseColor(cellInfo.getColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textView;
    }
}
