package ru.zenrenix.www.misc;

/**
 * A button the tariff script adds to the taximeter: the script names it by its code, and on a
 * click reads that code back (Button[Clicked]).
 */
public class TariffButton {
	private String code;
	private String text;
	/**
	 * A new button is visible and enabled, and has no long click.
	 */
	private boolean visible = true;
	private boolean enabled = true;
	private boolean longClick = false;

	/**
	 * The text is the code until setText is called.
	 */
	public TariffButton(String code) {
		this.code = code;
		this.text = code;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isLongClick() {
		return longClick;
	}

	public void setLongClick(boolean longClick) {
		this.longClick = longClick;
	}

	/** The button as an item of the list the driver picks from. */
	public TMDriverClasses.ListItem configureListItem() {
		// The item gets id -1 and no tag or codeReturn. enabled becomes the item's checked flag.
		return new TMDriverClasses.ListItem(-1, text, enabled);
	}
}
