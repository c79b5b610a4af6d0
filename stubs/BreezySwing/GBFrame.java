// Stand-in for the BreezySwing library's GBFrame, which no package registry serves.
// It holds only the members that the simulators call, written from their callers.
package BreezySwing;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/// A frame laid out on a grid: each add method places its component at (row, col),
/// spanning width columns and height rows, and returns it.
public class GBFrame extends JFrame
{
  public GBFrame()
  {
    getContentPane().setLayout(new GridBagLayout());
    setDefaultCloseOperation(EXIT_ON_CLOSE);
  }

  public JLabel addLabel(String text, int row, int col, int width, int height)
  {
    JLabel label = new JLabel(text);
    place(label, row, col, width, height);
    return label;
  }

  public JTextField addTextField(String text, int row, int col, int width, int height)
  {
    JTextField field = new JTextField(text);
    place(field, row, col, width, height);
    return field;
  }

  /// Text areas scroll and use a monospaced font, so fixed-width columns line up.
  public JTextArea addTextArea(String text, int row, int col, int width, int height)
  {
    JTextArea area = new JTextArea(text);
    area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    place(new JScrollPane(area), row, col, width, height);
    return area;
  }

  /// Every click calls buttonClicked with the button.
  public JButton addButton(String text, int row, int col, int width, int height)
  {
    JButton button = new JButton(text);
    button.addActionListener(e -> buttonClicked(button));
    place(button, row, col, width, height);
    return button;
  }

  /// Subclasses override this to respond to their buttons.
  public void buttonClicked(JButton button)
  {
  }

  /// Shows the text in a modal message dialog over this frame.
  public void messageBox(String text)
  {
    JOptionPane.showMessageDialog(this, text);
  }

  private void place(Component c, int row, int col, int width, int height)
  {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = col;
    gbc.gridy = row;
    gbc.gridwidth = width;
    gbc.gridheight = height;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    getContentPane().add(c, gbc);
  }
}
