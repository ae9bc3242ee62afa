package format

/** How a label's text is aligned: 0 start, 1 end, 2 centre. */
class LabelFormat {
    var alignment = 0
}
