/*
 * Builds a GridLayout-based element that arranges child elements in a configurable number of
 * columns, set up through numbered bindings. Bindings 0 to 4 set padding, margins, vertical and
 * horizontal alignment and column count. Margins and the horizontal gravity are copied onto the
 * grid's own layout params by buildLayoutParams, and that gravity is also kept in a field. Each
 * child added through addChild is placed in the grid with top, horizontally centred gravity. A
 * one-shot global layout listener, registered in init, later applies the stored gravity to the
 * grid and gives each child present at that moment an equal share of the grid's width.
 */
package templates;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

public class ProfileEditor extends ExtElement {

    // GridLayout контейнер
    private GridLayout grid;
    // выравнивание grid
    private int gravity = Gravity.START;
    // кол-во колонок
    private int columns_in_row = 1;

    /**
     * Конструктор класса grid
     * @param context текущий контекст
     */
    public ProfileEditor(Context context, Element element, Configuration config) {   
	    // init runs right after the superclass constructor and creates the grid, which
	    // setBindingValue and addChild later dereference.
	    super(context, element, config);
        init();
    }


    /**
     * Инициализация компонента
     */
    @Override
    public void init(){

        grid = new GridLayout(mContext);
        GridLayout.LayoutParams lparams = new GridLayout.LayoutParams();
        mView = grid;

        // инициализация входных полей grid
        initViews();

        // слушатель первой раскладки: выставляет gravity grid и ширину дочерних view
        grid.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                // Runs on the first layout pass, when the grid's width is known; before layout
                // getWidth returns 0, so every child width would come out as 0.
                @Override
                public void onGlobalLayout() {
                    // Removing itself first makes this run only once, so children added and
                    // gravity changes made after the first layout are not handled here.
                    grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    try{
                        // Treats the params the parent gave the grid as LinearLayout params; if
                        // they are null, wrap-content params are made so the gravity can still be
                        // set.
                        android.widget.LinearLayout.LayoutParams par = (android.widget.LinearLayout.LayoutParams) grid.getLayoutParams();
                        if (par == null) par = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            
                        par.gravity = gravity;
                        grid.setLayoutParams(par);
                        grid.requestLayout();

                        // установка первого уровня дочерних view, ширина зависит от columns_in_row
                        for(int i=0; i<grid.getChildCount(); i++){
                            View cld = grid.getChildAt(i);
                            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) cld.getLayoutParams();
                            // по центру по горизонтали, прижато к верху
                            lp.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            // Each child gets an equal share of the grid width; for example, a
                            // 900-pixel grid with columns_in_row 3 gives each child 300 pixels,
                            // and integer division drops any remainder.
                            lp.width = grid.getWidth()/columns_in_row;
                            cld.setLayoutParams(lp);  
                        }
                    }catch(Exception e) { 
                    }
                }
            }
        );



    }
    
    /**
     * Инициализация параметров по привязкам
     */
    @Override
    public void setBindingValue(int bindingNumber, Binding binding, Dataset dataset){

        switch (bindingNumber){
            // паддинг grid
            case 0: 
                // The binding value is passed unchanged to the inherited padding setter.
                setPadding(binding.getValue());
                break;
            // отступы grid
            case 1: 
                // The margins go into the inherited mMargin fields, and buildLayoutParams then
                // copies them onto the grid's params.
                setMargins(binding.getValue());
                buildLayoutParams();
                break;
            case 2: 
                // значение привязки переводим в индекс выравнивания
                //                  0    1    2    3 
                String Aligns[] = {"0", "1", "2", "3"};
                // The value is matched against "0" to "3" and stays -1 when nothing matches, so an
                // unknown value, like "0", leaves the alignment as it was while buildLayoutParams
                // still runs; "2" gives algn 2, which centres the grid vertically in its parent.
                int algn = -1;
                for(int i=0; i<Aligns.length; i++){
                    if(binding.getValue().equals(Aligns[i])){
                        algn=i; 
                        break; 
                    }
                }

                switch(algn) {  
                    case 1: 
                        setParentAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        break; 
                    case 2: 
                        setParentAlign(RelativeLayout.CENTER_VERTICAL);
                        break; 
                    case 3: 
                        setParentAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break; 
                }
                buildLayoutParams();
                break;
            case 3: 
                //                       0    1    2    3 
                Aligns = new String[] {"0", "1", "2", "3"};
                algn = -1;
                for(int i=0; i<Aligns.length; i++){
                    if(binding.getValue().equals(Aligns[i])){
                        algn=i; 
                        break; 
                    }
                }

                switch(algn) {  
                    // выравнивание по левому краю
                    case 1: 
                        setParentAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        // Besides the parent alignment, the horizontal choice is kept in gravity,
                        // which buildLayoutParams and the first-layout listener both apply to the
                        // grid.
                        gravity=Gravity.START;
                        break; 
                    // выравнивание по центру
                    case 2: 
                        setParentAlign(RelativeLayout.CENTER_HORIZONTAL);
                        gravity=Gravity.CENTER_HORIZONTAL;
                        break; 
                    // выравнивание по правому краю
                    case 3: 
                        setParentAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        gravity=Gravity.END;
                        break; 
                }
                // задаём выравнивание
                buildLayoutParams();
                break;            
            case 4: 
                try{
                    // The parsed count is stored even when it is zero or negative, but only a
                    // positive value reaches the grid; non-numeric text throws before the
                    // assignment and leaves the previous count in place.
                    columns_in_row = Integer.parseInt(binding.getValue());
                    if (columns_in_row>0) grid.setColumnCount(columns_in_row);
                    buildLayoutParams();
                }catch (Exception e){
                }   
                break;
            // Any binding number outside 0 to 4 only shows a short toast and configures nothing.
            default: Toast.makeText(mContext, "Not enougth bindings in grid!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Действие при неудачной привязке
     */
    @Override
    public void failBinding(Binding bnd){
    }

    /**
     *  Добавление дочернего элемента в grid
     */
    @Override
    public void addChild(ExtElement childView){

        // The superclass registers the child first; its view then gets top, horizontally centred
        // gravity, reusing its existing grid params or creating new ones, and is added to the
        // grid.
        super.addChild(childView);
        // установка первого уровня дочерних view
        View nchildView = childView.getView();
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams) nchildView.getLayoutParams();
        if (lp == null) lp = new GridLayout.LayoutParams();  
        // по центру по горизонтали, прижато к верху
        lp.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        nchildView.setLayoutParams(lp);  
        grid.addView(nchildView);
    }     




    /**
     * Вспомагательный метод установки gravity и отступов grid
     */
    private void buildLayoutParams() {
        
        try{
            // Reuses the grid's current params when present, then overwrites the gravity and all
            // four margins from the current fields; called after each margin, alignment or column
            // binding.
            GridLayout.LayoutParams lparams = (GridLayout.LayoutParams) grid.getLayoutParams();
            if (lparams == null) lparams = new GridLayout.LayoutParams();
            lparams.setGravity(gravity);
            lparams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            
            grid.setLayoutParams(lparams);

        }catch(Exception e) {
        }

    }
    
    @Override
    public Element getElement(){
        return mElement;
    }

    @Override
    public int getAlign(){
        // Always reports 0, whatever alignment bindings were applied.
        return 0;
    }


    /**
     * Called from init before the layout listener is added; with an empty body it creates no
     * views.
     */
    private void initViews() {
    }
}
