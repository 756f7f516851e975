// The ad script of the ad server stand-in: it marks the page as scripted.
document.body.setAttribute('data-ad-script', 'loaded');
