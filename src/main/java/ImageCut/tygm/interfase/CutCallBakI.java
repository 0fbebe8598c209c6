/*
 * Callback through which a status and a progress rate can be reported during a cut-result query.
 */
package ImageCut.tygm.interfase;

/**
 * 切片查询进度回调接口
 */
public interface CutCallBakI {

    void upadte(String statu, float rate);
}
