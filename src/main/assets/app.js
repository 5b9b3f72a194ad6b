// The page side of the bridge: what the Java side calls, and what it waits for.
function show(id, text) { document.getElementById(id).textContent = text; }
function open_page(name) {
	show('page', name);
	OneGbmobileActivity.onPageChange(name);
}
function on_back_button() {
	OneGbmobileActivity.receivedOnBack();
	OneGbmobileActivity.Exit();
}
function request_completed(id, result) { show('result', id + ': ' + result); }
function confirm_dialog_completed(result) { show('result', 'confirm: ' + result); }
window.onload = function () { OneGbmobileActivity.onLoadDone(); };
