/*
 * Lets the user pick a file. A background thread walks the directory tree from an initial
 * directory and posts each file whose path ends with the requested extension onto the UI thread,
 * where it joins both the full result list and the displayed list. The search box and button
 * filter the displayed list from the full list by name. Tapping a directory switches to browsing
 * it with a filtered, sorted listing, and tapping a file returns it in the result intent and
 * finishes.
 */
package cn.calvadex.client.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class FileSelectionActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView m_listview;
    private FileInfoArrayAdapter m_fileinfoarrayadapter;
    /**
     * Extensions without dots, parsed from the "ext" extra. It stays null when the extra is absent
     * or has no tokens, which makes the browse filter accept everything.
     */
    private String[] m_astrExt;
    /**
     * Whether file rows show full paths; onCreate clears it when the extension string mentions
     * zip.
     */
    private boolean showPath = true;

    /**
     * Rows currently bound to the list view. refreshlist clears and refills this same list so the
     * adapter built on it sees the change.
     */
    private List<FileInfo> lstFile = new ArrayList<FileInfo>();
    /**
     * Every match found by GetFiles, kept so a search can be widened again after a narrower one.
     */
    private List<FileInfo> lstFileAllResult = new ArrayList<FileInfo>();
    private EditText et_search;

    private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    private static final int BUTTONTAG_CANCEL = 0;
    private static final int BUTTONTAG_SEARCH = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so Back, Cancel or any other exit reports RESULT_CANCELED unless a file is
        // picked.
        setResult(Activity.RESULT_CANCELED);

        String strInitialDir = null;
        String strExt = null;

        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            strInitialDir = extras.getString("initialdir");
            strExt = extras.getString("ext");
        }

        // A missing initial path, or one that is not a directory, falls back to the filesystem
        // root.
        if (strInitialDir == null || !(new File(strInitialDir).isDirectory()))
        {
            strInitialDir = "/";
        }

        if (strExt != null)
        {
            int size = 0;
            // Tokens split on semicolons and spaces, so "bin; zip" yields {"bin", "zip"}. A first
            // pass counts them to size the array, and a second pass fills it.
            StringTokenizer token = new StringTokenizer(strExt, "; ");
            while (token.hasMoreTokens())
            {
                token.nextToken();
                size++;
            }

            // A string of only separators, such as "; ", gives zero tokens and leaves m_astrExt
            // null.
            if (0 == size)
            {
            }
            else
            {
                m_astrExt = new String[size];

                token = new StringTokenizer(strExt, "; ");
                int i = 0;
                while (token.hasMoreTokens())
                {
                    m_astrExt[i] = token.nextToken();
                    i++;
                }
            }
        }
        // Height 0 with the weight of 1 set below lets the list take all space left between the
        // search controls and the Cancel button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FP, 0);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        setContentView(ll);


        //搜索的input
        et_search = new EditText(this);
        et_search.setHint("please input keyword");
        et_search.setSingleLine(true);
        et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action filters. Returning false leaves the event to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshlist();

                    et_search.setFocusable(true);
                    et_search.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
        ll.addView(et_search);

        LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(FP, WC);
        Button bSearch = new Button(this);
        bSearch.setText("Search");
        bSearch.setTag(BUTTONTAG_SEARCH);
        bSearch.setOnClickListener(this);
        bSearch.setLayoutParams(buttonparams);
        bSearch.setPadding(10, 10, 10, 10);
        ll.addView(bSearch);


        //列表的显示
        m_listview = new ListView(this);
        m_listview.setScrollingCacheEnabled(false);
        m_listview.setOnItemClickListener(this);
        params.weight = 1;
        m_listview.setLayoutParams(params);
        ll.addView(m_listview);

        //关闭的button
        Button b = new Button(this);
        b.setText("Cancel");
        b.setTag(BUTTONTAG_CANCEL);
        b.setOnClickListener(this);
        b.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
        b.setPadding(10, 10, 10, 10);
        ll.addView(b);

        //获取zip时不显示文件路径
        if (strExt != null && strExt.toLowerCase().contains("zip")){
            showPath = false;
        }
        m_fileinfoarrayadapter= new FileInfoArrayAdapter(this, lstFile, showPath);
        m_listview.setAdapter(m_fileinfoarrayadapter);

        // GetFiles receives the raw extension string rather than the tokens, and it does blocking
        // disk walks, so it runs on its own thread.
        final String finalStrInitialDir= strInitialDir;
        final String finalStrExt= strExt;
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetFiles(finalStrInitialDir, finalStrExt, true);
            }
        }).start();
    }

    //添加文件目录fileinfo
    private void fill(File f) {
        setTitle(f.getAbsolutePath());
        // The listing uses getFileFilter, so with extensions set only matching files and all
        // directories appear. A null result leaves only the parent entry.
        File[] dirs = f.listFiles(getFileFilter());
        List<FileInfo> dir = new ArrayList<FileInfo>();

        if (dirs != null) {
            for (File ff : dirs) {
                // Hidden entries, whose names start with a dot, are skipped.
                if (!ff.getName().startsWith(".")) {
                    dir.add(new FileInfo(ff.getName(), ff));
                }
            }
            Collections.sort(dir);
        }

        if (f.getParent() != null) {
            // ".." is inserted after sorting so it stays first. The root has no parent and gets no
            // such entry.
            dir.add(0, new FileInfo("..", new File(f.getParent())));
        }

        // A new adapter over this listing replaces the current one; lstFile itself is not changed.
        m_fileinfoarrayadapter = new FileInfoArrayAdapter(this, dir, showPath);
        m_listview.setAdapter(m_fileinfoarrayadapter);
    }

    /**
     * Walks Path depth-first, recursing into subdirectories. When IsIterative is false, the loop
     * over a directory stops at its first regular file, whether or not it matched.
     */
    public void GetFiles(String Path, String Extension, boolean IsIterative)  //搜索目录，扩展名，为false时遇到第一个文件后停止
    {

        File[] files=new File(Path).listFiles();
        if (files == null) {
            return;
        }

        for(int i=0;i<files.length;i++) {

            try {
                File f = files[i];
                //屏蔽掉百度地图文件
                if (f.getName().equals("BaiduMap")) {
                    continue;
                }

                if (f.isFile()) {
                    // A case-sensitive suffix test on the whole path: with Extension "bin",
                    // "/sdcard/fw.bin" ends in "bin" and matches. An Extension longer than the
                    // path makes substring throw, and the catch below absorbs it.
                    if (f.getPath().substring(f.getPath().length() - Extension.length()).equals(Extension))  //判断扩展名
                    {
                        //zip文件只保留文件名包含1536的
                        if (Extension.toLowerCase().contains("zip") && !f.getName().contains("1536")) {
                            continue;
                        }

                        final FileInfo fileInfo = new FileInfo(f.getName(), f);
                        // Appended on the UI thread, where refreshlist filters from this full
                        // list, not from lstFile.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lstFileAllResult.add(fileInfo);
                                lstFile.add(fileInfo);
                                m_fileinfoarrayadapter.notifyDataSetChanged();
                            }
                        });
                        Log.d("file_test:", f.getPath().toString());
                    }
                    if (!IsIterative)
                        break;
                } else if (f.isDirectory() && f.getPath().indexOf("/.") == -1) {
                    // Inside this one package's data tree, only directories whose path contains
                    // "Download" are walked. Elsewhere under Android/data, only paths containing
                    // that package name are entered.
                    if (f.getPath().contains("Android/data/com.tencent.mm/MicroMsg/")) {
                        if (f.getPath().contains("Download")) {
                            GetFiles(f.getPath(), Extension, IsIterative);
                        }
                    } else if (f.getPath().contains("Android/data/")) {//屏蔽其他应用的data目录
                        if (f.getPath().contains("com.tencent.mm"))  //只进入微信目录
                            GetFiles(f.getPath(), Extension, IsIterative);
                    } else {
                        GetFiles(f.getPath(), Extension, IsIterative);
                    }
                }
            } catch (Exception e) {
                // An exception for one entry is printed, and the loop moves on to the next entry.
                e.printStackTrace();
            }
        }
    }


    /**
     * Used only for the browse listing in fill; GetFiles does its own suffix test.
     */
    private FileFilter getFileFilter() {
        FileFilter filter = new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (null==m_astrExt)
                {
                    return true;
                }
                else {
                    if (file.isDirectory())
                    {
                        return true;
                    }
                    for(String strExt: m_astrExt)
                    {
                        // The match ignores case on the name and needs the dot: token "bin"
                        // accepts "FW.BIN" but not a file named just "bin".
                        if (file.getName().toLowerCase().endsWith("."+strExt))
                        {
                            return true;
                        }
                    }
                    return false;
                }
            }
        };
        return filter;
    }

    // itemclick
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // Reads from whichever adapter is currently set, so positions refer to the listing on
        // screen.
        FileInfo fileinfo = m_fileinfoarrayadapter.getItem(position);

        if (true == fileinfo.getFile().isDirectory()) {
            fill(fileinfo.getFile());
        } else {
            Intent intent = new Intent();
            // File is Serializable, so the caller reads it back with getSerializableExtra("file").
            intent.putExtra("file", fileinfo.getFile());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons carry Integer tags set in onCreate; the cast relies on every view routed
        // here having one.
        int intTag = (Integer) view.getTag();
        switch (intTag)
        {
            case BUTTONTAG_CANCEL:
                finish();
                break;
            case BUTTONTAG_SEARCH:
                refreshlist();
                break;
        }
    }

    /**
     * 刷新列表
     *
     */
    private void refreshlist() {
        Log.d("file_test","refreshlist");
        String strKeyword = et_search.getText().toString().trim();
        ArrayList<FileInfo> listTemp = new ArrayList<FileInfo>();
        for (FileInfo fileInfo : lstFileAllResult) {
            // Matching ignores case on the display name. An empty keyword matches every entry,
            // because every string contains the empty string.
            if (fileInfo.getName().toLowerCase().contains(strKeyword.toLowerCase())) {
                Log.d("file_test","contains"+fileInfo.getName());
                listTemp.add(fileInfo);
            }
        }
        // Refilled in place rather than replaced, so the adapter keeps pointing at the same list.
        lstFile.clear();
        lstFile.addAll(listTemp);

        if (lstFile.size() == 0) {
            Toast.makeText(FileSelectionActivity.this, "no result", Toast.LENGTH_SHORT).show();
        }
        m_fileinfoarrayadapter.notifyDataSetChanged();
    }


}
