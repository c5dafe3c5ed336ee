package app.cynovia.data;

public class ChapterRef {
    public String description;
    public int chapterId;
    public int pageIndex;
    public String title;
}
