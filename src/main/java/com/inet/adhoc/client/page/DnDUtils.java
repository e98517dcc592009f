package com.inet.adhoc.client.page;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.FieldVO;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

/**
 * Used for handling DnD actions such as testing for source or drop content or retrieving data from a drop event
 */
public class DnDUtils {

	/**
	 * Retrieves the transferable data from the specified drop event
	 * 
	 * @param ev the drop target drop event to retrieve the data from
	 * @return the retrieved data
	 */
	public static Object getTransferData( DropTargetDropEvent ev ) {
		return readTransferData( ev.getCurrentDataFlavors(), ev.getTransferable() );
	}

	/**
	 * Retrieves the transferable data from the specified drag event
	 * 
	 * @param ev the drop target drag event to retrieve the data from
	 * @return the retrieved data
	 */
	public static Object getTransferData( DropTargetDragEvent ev ) {
		return readTransferData( ev.getCurrentDataFlavors(), ev.getTransferable() );
	}

	private static Object readTransferData( DataFlavor[] flavors, Transferable trans ) {
		// reads the data of the first offered flavor, null if that fails
		try {
			return trans.getTransferData( flavors[0] );
		} catch( Exception ex ) {
			return null;
		}
	}

	/**
	 * Checks wheter the dragging object contains a {@link PageTable} or a {@link FieldList} instance and whether the
	 * <code>fieldDroppable</code> accepts the fields from those sources. If the object can not be determined by those
	 * methods <code>true</code> is returned.<br>
	 * 
	 * @param fieldDroppable
	 * @param dtde
	 * @return whether a drop on the <code>fieldDroppable</code> should accept the drop or not.
	 */
	public static boolean acceptDrop( FieldTarget fieldDroppable, DropTargetDragEvent dtde ) {
		Object obj = getTransferData( dtde );
		boolean accept = true;
		if( obj instanceof PageTable ) {
			accept = fieldDroppable.acceptsField( ((PageTable)obj).getDraggedField() );
		} else if( obj instanceof FieldList ) {
			//a FieldList
			accept = fieldDroppable.acceptsField( (FieldVO)((FieldList)obj).getSelectedValue() );
		}
		return accept;
	}

	/**
	 * A transferable for directly handling the transferable object.
	 */
	public static class ObjectTransfarable implements Transferable {

		private Object data;
		private DataFlavor flavors[];

		/**
		 * Creates a Tranferable for the given object
		 * 
		 * @param data
		 */
		public ObjectTransfarable( Object data ) {
			this.data = data;
			try {
				flavors = new DataFlavor[] { new DataFlavor( "application/x-java-jvm-local-objectref" ) };
			} catch( ClassNotFoundException e ) {
				AHBaseUtils.logException( e );
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
			return data;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isDataFlavorSupported( DataFlavor flavor ) {
			return flavors[0].equals( flavor );
		}

	}
}
