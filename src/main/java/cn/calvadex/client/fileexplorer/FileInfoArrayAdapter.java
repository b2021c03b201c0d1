/*
 * Adapts a list of FileInfo rows for a ListView, building each row in code as a white padded
 * layout holding one black text view. Directories show their name with a trailing slash. Files
 * show either the full path or just the name, depending on the flag passed at construction.
 */
package cn.calvadex.client.fileexplorer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {
    
    private List<FileInfo> m_listFileInfo;
    private boolean m_showFilePath;

    public FileInfoArrayAdapter(Context context, List<FileInfo> listFileInfo) {
        // No layout resource is needed (-1) because getView builds its own rows. The list passed
        // to super is the same one read by getItem and getView, so changes to it appear after
        // notifyDataSetChanged.
        super(context, -1, listFileInfo);

        m_listFileInfo = listFileInfo;
        m_showFilePath = false;
    }

    public FileInfoArrayAdapter(Context context, List<FileInfo> listFileInfo, boolean _showFilePath) {
        super(context, -1, listFileInfo);

        m_listFileInfo = listFileInfo;
        m_showFilePath = _showFilePath;
    }

    @Override
    public FileInfo getItem(int id) {
        return m_listFileInfo.get(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            Context context = getContext();

            LinearLayout linearlayout = new LinearLayout(context);
            linearlayout.setPadding(10, 10, 10, 10);
            linearlayout.setBackgroundColor(Color.WHITE);

            TextView tv_fileinfo = new TextView(context);
            // The tag lets a recycled row find its text view again in getView.
            tv_fileinfo.setTag("text");
            tv_fileinfo.setTextColor(Color.BLACK);
            tv_fileinfo.setPadding(10, 10, 10, 10);

            linearlayout.addView(tv_fileinfo);

            convertView = linearlayout;
        }

        FileInfo fileinfo = m_listFileInfo.get(position);

        TextView tv_name = (TextView) convertView.findViewWithTag("text");

        if (fileinfo.getFile().isDirectory())
        {
            // The slash marks directories whatever the path flag says, and a directory always
            // shows its display name, so the ".." entry stays readable.
            tv_name.setText(fileinfo.getName() + "/");
        }
        else
        {
            if (m_showFilePath){
                tv_name.setText(fileinfo.getFile().getPath());
            } else{
                tv_name.setText(fileinfo.getName());
            }
        }

        return convertView;
    }

}
