/*
 * Plain holder for a chapter's ids, title and short description.
 */
package app.cynovia.data;

public class ChapterRef {
    public String shortDescription;
    public int chapterId;
    public int bookId;
    public String title;
}
