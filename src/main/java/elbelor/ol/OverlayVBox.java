/*
 * A JavaFX VBox that previews one screen position of an overlay layout as a column of read-only
 * text fields, each carrying its OverlayItem as user data. Items arrive by drag and drop as
 * strings of the form OverlayItem@key@json, or through SetOverlayItem. Dropped items take this
 * box's alignment as their position and, once setOverlayText has bound a model and modality, are
 * appended to that modality's live list in OverlayText. The selected property follows whichever
 * field has focus.
 */
package elbelor.ol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayVBox extends VBox{

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected String modality;
	/**
	 * Set together with modality by setOverlayText; while either is missing, drops change only the
	 * view.
	 */
	OverlayText ovvelayText;

	public OverlayVBox()
	{
		super();

		getStyleClass().add("OverlayPreviewHolder");

		final OverlayVBox thisVBox = this;
		getOpacity();
		 setOnDragOver(event -> {

		     if (isAcceptable(event)) {
		     event.acceptTransferModes(TransferMode.COPY);
		     }
			 event.consume();
		});

	     // highlight the box while an acceptable drag is over it
		 setOnDragEntered(e->{
		     if (isAcceptable(e)) {
		    	 pseudoClassStateChanged(DRAG_OVER, true);
		     }
		 });

		 setOnDragExited(e->{
		    	 if (isAcceptable(e)) {
		    	 pseudoClassStateChanged(DRAG_OVER, false);}
		 });

		 setOnDragDropped(event ->{

		     Dragboard db = event.getDragboard();
		     boolean success = false;
		     if (db.hasString()) {
		    	 // Splitting on @ must give exactly three parts, so a key or JSON payload that
		    	 // itself contains @ is rejected.
		    	 String[] strData=event.getDragboard().getString().split("@");
		    	 if(strData.length==3 && strData[0].compareTo("OverlayItem")==0 && !strData[1].isBlank())
		    	 {

		    		 OverlayItem newitem=thisVBox.AddOverlayItem(strData[1],strData[2]);
		    		 if(newitem!=null)
		    		 {
		    			 if(ovvelayText!=null && modality!=null && !modality.isBlank() ) {
		    				 // Appends to the list getOverlays returns, which is the Default set
		    				 // when this modality has no entry of its own.
		    				 ovvelayText.getOverlays(modality).add(newitem);
		    			 }
		    		 }
		    		 // Set once the payload shape matches, whether or not AddOverlayItem produced
		    		 // an item.
		    		 success = true;
		    	 }
		     }
		     /* let the source know whether the string was successfully
		      * transferred and used */
		     event.setDropCompleted(success);

		     event.consume();
		 });

		 setOnDragDone(event ->{

				event.consume();
		 });

	}
	private static final PseudoClass DRAG_OVER = PseudoClass.getPseudoClass("drag-over");
	/**
	 * Rejects drags started by this box itself and any string not prefixed with OverlayItem@.
	 */
	private boolean isAcceptable(DragEvent event) {
	    return  event.getGestureSource() != this && event.getDragboard().hasString()
	    		&& (event.getDragboard().getString().startsWith("OverlayItem@"));
	}

	public void setOverlayText(OverlayText ovvelayText,String modality) {
		this.ovvelayText=ovvelayText;
		this.modality = modality;
	}


	ObjectProperty<TextField> selected=new SimpleObjectProperty<>(null);
	public ObjectProperty<TextField> getSelected() {return selected;}

	/**
	 * Only requests focus; the selected property is updated by the focus listener that newItem
	 * installs.
	 */
	public void setSelected(TextField selected) {
		if(selected!=null)
		{
			selected.requestFocus();
		}
	}

	/**
	 * Set to true when a drop removed an equal item already in the model; nothing in this class
	 * resets it.
	 */
	BooleanProperty needUpdate=new SimpleBooleanProperty(false);

	/**
	 * Parses strData into an item and overrides its position with this box's alignment. An
	 * exception while parsing returns null and adds no field. Blank JSON, or JSON that
	 * OverlayItem.fromJson rejects, still adds a field holding a default item built by newItem,
	 * but returns null, so the drop handler does not add it to the model.
	 */
	public OverlayItem  AddOverlayItem(String key,String strData)
	{
		OverlayItem overlayItem=null;
		if(!strData.isBlank())
		{
			overlayItem=new OverlayItem();

			JsonObject jsonobject=null;

	 		try {
	 			jsonobject = (JsonObject)JsonParser.parseString(strData);
	 			if(overlayItem.fromJson(jsonobject)==true)
	 				overlayItem.position=this.getAlignment();
	 			else overlayItem=null;
	 		}
	 		catch(Exception e) {
	 			log.trace("strData  is not JSON format : "+e.getMessage());
	 			e.printStackTrace();
	 			overlayItem=null;
	 			return null;
			}

		}

    	// For key items, an equal item already in the model is removed before the drop handler
    	// appends the new one, so the key is not listed twice; Text and DICOM Tag entries are left
    	// alone.
    	if(key.compareTo("Text")!=0 && key.compareTo("DICOM Tag")!=0) {
    		if(ovvelayText!=null && modality!=null && !modality.isBlank()) {
    			if(ovvelayText.deleteOverlay(modality, overlayItem)) needUpdate.set(true);
    		}
    	}


    	TextField tf=newItem(key,overlayItem);
    	getChildren().add(tf);
    	setSelected(tf);


    	return overlayItem;
	}

	/**
	 * Adds a field for an existing item without touching the model. The label is the key for Key
	 * items, the name for Tag items and the word Text for Text items.
	 */
	public boolean SetOverlayItem(OverlayItem item,boolean bSelect)
	{
    	if(item==null)return false;

    	TextField tf=null;

    	switch(item.type) {
    	case Key:
    		tf=newItem(item.strkey,item);
    		break;
    	case Tag:
    		tf=newItem(item.name,item);
    		break;
    	case Text:
    		tf=newItem("Text",item);
    		break;
    	default:
    		return false;
    	}

    	if(tf!=null) {
    		getChildren().add(tf);
    		if(bSelect)tf.requestFocus();
    	}
    	return true;
	}

    protected double computeTextWidth(Font font, String text, double maxWidth) {
        // Create a Text object to measure with.
        Text helper = new Text();

        // Save current data from helper.
        double DEFAULT_WRAPPING_WIDTH = helper.getWrappingWidth();
        double DEFAULT_LINE_SPACING = helper.getLineSpacing();
        String DEFAULT_TEXT = helper.getText();

        helper.getBoundsType();

        // Set helper with data.
        helper.setText(text);
        helper.setFont(font);

        helper.setWrappingWidth(0);
        helper.setLineSpacing(0);
        // newItem passes maxWidth 0, so the min is 0 for any nonempty text and the wrapping width
        // of 0 leaves the text unwrapped; the result is the unwrapped width rounded up.
        double d = Math.min(helper.prefWidth(-1), maxWidth);
        helper.setWrappingWidth((int) Math.ceil(d));
        d = Math.ceil(helper.getLayoutBounds().getWidth());
        // Restore helper to original data.
        helper.setWrappingWidth(DEFAULT_WRAPPING_WIDTH);
        helper.setLineSpacing(DEFAULT_LINE_SPACING);
        helper.setText(DEFAULT_TEXT);

        return d;
    }

	/**
	 * Creates a read-only field whose preferred width is the text width plus 10, e.g. 57.3
	 * measured becomes 68, and keeps that width in step as the text changes.
	 */
	protected TextField newItem(String key,OverlayItem item)
	{
    	TextField tf=new TextField(key);
    	tf.getStyleClass().add("overlaypreviewitem");
       	tf.setEditable(false);
    	tf.setPrefWidth(computeTextWidth(tf.getFont(),tf.getText(),0)+10);


    	tf.textProperty().addListener(new ChangeListener<String>() {
    	     public void changed(ObservableValue<? extends String> ob, String o, String n) {
    	    	 tf.setPrefWidth(computeTextWidth(tf.getFont(),tf.getText(),0)+10);
    	    }
    	});
       	tf.focusedProperty().addListener(new ChangeListener<Boolean>() {
    	     public void changed(ObservableValue<? extends Boolean> ob, Boolean o, Boolean n) {

    	    	 if(n) {
    	    		 selected.set(tf);
    	    	 }
    	    	 else if(selected.get()==tf) {
    	    		 selected.set(null);
    	    	 }
    	    }
    	});

    	// A null item gets a default built from the key and placed at this box's alignment: Text
    	// and DICOM Tag produce empty entries of those types, and any other key produces a Key
    	// item named by the key.
    	if(item==null)
    	{
	    	if(key.compareTo("Text")==0)
	    		item=new OverlayItem("Text",OverlayText.OverlayType.Text,"","","",getAlignment());
	    	else if(key.compareTo("DICOM Tag")==0)
	    		item=new OverlayItem("DICOM Tag",OverlayText.OverlayType.Tag,"","","",getAlignment());
	    	else
	    		item=new OverlayItem(key,OverlayText.OverlayType.Key,key,"","",getAlignment());
    	}


    	tf.setUserData(item);


    	setSelected(tf);

    	return tf;
	}



}
