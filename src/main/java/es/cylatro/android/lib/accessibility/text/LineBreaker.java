package es.cylatro.android.lib.accessibility.text;

import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * This class takes care of breaking the text of a view in lines
 * by using the size of the view and making word wrap.
 * It also detects:
 * -required ellipses (there is no enough space to show all text).
 * -ellipsis and ellipsis_more string lengths
 */
public class LineBreaker{
    /**
     * Each entry is {start, end} character offsets into the text of the last breakText call. The
     * end is exclusive, and the list is rebuilt on every call.
     */
    private ArrayList<int[]> mLines;
    private boolean mRequiredEllipsis;
    private float mLengthLastLine;
    private float mLengthEllipsis;
    private float mLengthEllipsisMore;

    public LineBreaker() {
        mRequiredEllipsis = false;
        mLines=new ArrayList<int[]>();
    }//LineBreaker()

    public int breakText(String text, int padding, final TextPaint textPaint) {
        return breakText(text,null,null,-1,padding,textPaint);
    }

    /**
     *
     * @param text
     * @param ellipsis
     * @param ellipsis_more
     * @param maxLines the maximum number of lines, or -1 for no limit
     * @param padding the available width in pixels, or -1 to keep the whole text in a single line
     * @param textPaint
     * @return
     * The width in pixels that the text view should have.
     */
    public int breakText(String text,String ellipsis,String ellipsis_more, int maxLines, int padding, final TextPaint textPaint) {
        // All state is reset first so the getters describe only this call.
        mLines.clear();
        mRequiredEllipsis = false;
        mLengthLastLine = 0;
        mLengthEllipsis=0;
        mLengthEllipsisMore=0;

        // A padding of -1 gives a single line over the whole text, and its width is rounded to the
        // nearest pixel (e.g. 123.6 becomes 124).
        if (padding == -1) {
            mLines.add(new int[]{0, text.length()});
            return (int) (textPaint.measureText(text) + 0.5f);
        }

        if(ellipsis!=null) mLengthEllipsis = textPaint.measureText(ellipsis);
        if(ellipsis_more!=null) mLengthEllipsisMore = textPaint.measureText(ellipsis_more);

        float currentLineWidth = 0;
        int currentLineStart = -1;
        int i = 0;
        boolean wrapping=true;
        for (i = 0; i < text.length(); i++) {
            boolean breakLine=false;
            if(currentLineStart==-1) currentLineStart=i;
            // This is checked before consuming a character, so the ellipsis flag is set only when
            // text remains after maxLines lines. A maxLines of -1 never matches.
            if(mLines.size()==maxLines) {
                mRequiredEllipsis=true;
                break;
            }
            // A line's width is the sum of single-character widths, not the width of the measured
            // run.
            float charWidth=textPaint.measureText(""+text.charAt(i));
            float totalWidth=(currentLineWidth+charWidth);
            // The line range ends before the '\n', so the newline is not part of either line.
            if(text.charAt(i)=='\n'){
                mLines.add(new int[]{currentLineStart,i});
                currentLineStart=-1;
                breakLine=true;
                //I don't know if I should add this character in this line.
                //Nevertheless, I think that it's clear that it is part of the current paragraph.
            }else if(totalWidth>=padding){
                if(Character.isLetterOrDigit(text.charAt(i)) && wrapping){
                    int j;
                    // check if you have to continue cutting the word
                    boolean spaceFound=false;
                    // Scan back within the current line for the last space to wrap at.
                    for(j=i;j>=currentLineStart;j--){
                        if(text.charAt(j)==' '){
                            spaceFound=true;
                            break;
                        }
                    }
                    if(spaceFound){
                        //cut after the last space and continue from there
                        mLines.add(new int[]{currentLineStart,j+1});
                        // The loop's i++ resumes at the character after the space.
                        i=j;
                        breakLine=true;
                    }else{
                        //no space in the line:
                        //cut the word after this character.
                        mLines.add(new int[]{currentLineStart,i+1});
                        breakLine=true;
                    }
                }else{
                    //word cut
                    if(i>currentLineStart){
                        mLines.add(new int[]{currentLineStart,i});
                        i--;
                    }else{
                        mLines.add(new int[]{currentLineStart,i+1});
                    }
                    breakLine=true;
                }
            }
            if(breakLine){
                currentLineWidth=0;
                currentLineStart=-1;
                // With one line left before maxLines, word wrap stops and the width shrinks to
                // leave room for both ellipsis strings. For example, with padding 300, ellipsis 12
                // and more 40, the width becomes 248.
                if(mLines.size()==maxLines-1){
                    wrapping=false;
                    padding-=mLengthEllipsis+mLengthEllipsisMore;
                }

            }else{
                currentLineWidth+=charWidth;
                // The final character closes the last line, because no break follows it.
                if(i==text.length()-1){
                    mLines.add(new int[]{currentLineStart,i+1});
                }
            }
        }
        if(mRequiredEllipsis){
            int[] lineCoord=mLines.get(mLines.size()-1);
            // The substring end is one past the line's stored end, so the measured width includes
            // one extra character.
            String line=text.substring(lineCoord[0],lineCoord[1]+1);
            mLengthLastLine=textPaint.measureText(line);
        }
        if(mLines.size()==0) {
            //there is no text to compute
            return 0;
        }
        // One line without ellipsis means the view is exactly as wide as the whole text.
        if(mLines.size()==1 && !mRequiredEllipsis){
            // the number of lines is exactly 1 so the width of
            // the window is equals to the width of the text
            return (int) (textPaint.measureText(text) + 0.5f);
        }
        // Several lines use the whole available width, already reduced by the ellipsis widths if
        // the limit was near.
        return padding;
    }//breakText

    public boolean getRequiredEllipsis(){
        return mRequiredEllipsis;
    }
    /**
     * This returns the live list, which the next breakText call clears.
     */
    public List<int[]> getLines(){
        return mLines;
    }
    public float getLengthLastEllipsizedLine(){
        return mLengthLastLine;
    }
    public float getLengthLastEllipsizedLinePlusEllipsis(){
        return mLengthLastLine+mLengthEllipsis;
    }
    public float getLengthEllipsis(){
        return mLengthEllipsis;
    }
    public float getLengthEllipsisMore(){
        return mLengthEllipsisMore;
    }
}//LineBreaker
