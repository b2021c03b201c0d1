/*
 * Pairs a display name with a File and orders entries directories first, then by the file's own
 * name ignoring case. For example, folder "b" sorts before "A.txt", and "a.zip" sorts before
 * "B.zip". The display name plays no part in ordering.
 */
package cn.calvadex.client.fileexplorer;

import java.io.File;

public class FileInfo implements Comparable<FileInfo> {
    
    private String m_strName;
    private File m_file;
    
    public FileInfo(String strName, File file)
    {
        m_strName = strName;
        m_file = file;
    }
    
    public String getName() { return m_strName; }
    
    public File getFile() { return m_file; }
    
    @Override
    public int compareTo(FileInfo fileinfo) {
        if (true == m_file.isDirectory() && false == fileinfo.getFile().isDirectory())
        {
            return -1;
        }
        else if (false == m_file.isDirectory() && true == fileinfo.getFile().isDirectory())
        {
            return 1;
        }
        else
        {
            return m_file.getName().toLowerCase().compareTo(fileinfo.getFile().getName().toLowerCase());
        }
    }

}
