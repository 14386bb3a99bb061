/*
 * Holds an annotation's flag, text and time as a value that IDeepCopy callers can duplicate;
 * deepCopy goes through the copy constructor.
 */
package chart;

import utils.IDeepCopy;

public class AnnotationData implements IDeepCopy {
    public String m_flag;
    public String m_text;
    public long m_time;

    public AnnotationData(String flag, String text, long time) {
        m_flag = flag;
        m_text = text;
        m_time = time;
    }

    /**
     * Copies field by field. The strings are shared, which is enough because Java strings are
     * immutable.
     */
    public AnnotationData(AnnotationData annotationData) {
        m_flag = annotationData.flag();
        m_text = annotationData.text();
        m_time = annotationData.time();
    }

    @Override public AnnotationData deepCopy() {
        return new AnnotationData(this);
    }

    @Override public String toString() {
        return "AnnotationData [m_flag=" + m_flag + ", m_text=" + m_text + ", m_time=" + m_time + "]";
    }

    public String flag() {
        return m_flag;
    }

    public String text() {
        return m_text;
    }

    public long time() {
        return m_time;
    }
}
